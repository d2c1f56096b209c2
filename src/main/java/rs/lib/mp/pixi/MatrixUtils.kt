/*
 * Helpers on float arrays for 2D affine transforms in six-element row-major form, with a, c, tx at
 * indices 0 to 2 and b, d, ty at 3 to 5, and for 4x4 matrices. Only the identity functions
 * allocate; the rest write into the arrays passed in.
 */
package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

object MatrixUtils {
  fun identity3x3(): FloatArray {
    return floatArrayOf(1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f)
  }

  fun identity4x4(): FloatArray {
    return floatArrayOf(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f)
  }

  fun resetAffine(fs: FloatArray) {
    fs[0] = 1f
    fs[1] = 0f
    fs[2] = 0f
    fs[3] = 0.toFloat()
    fs[4] = 1f
    fs[5] = 0.toFloat()
  }

  /**
   * Column-major product r = lhs times rhs: column i of r sums the lhs columns weighted by column
   * i of rhs. r may be rhs, since each rhs column is read before that r column is written, but not
   * lhs, which is re-read for every column.
   */
  fun multiply4x4(r: FloatArray, lhs: FloatArray, rhs: FloatArray) {
    var i = 0
    while (i < 4) {
      var base = i*4

      val rhsValue = rhs[base]
      var acc0 = lhs[0] * rhsValue
      var acc1 = lhs[1] * rhsValue
      var acc2 = lhs[2] * rhsValue
      var acc3 = lhs[3] * rhsValue

      for (k in 1..<4) {
        val rhsValue = rhs[base+k]
        val baseK = k*4
        acc0 += lhs[baseK] * rhsValue
        acc1 += lhs[baseK+1] * rhsValue
        acc2 += lhs[baseK+2] * rhsValue
        acc3 += lhs[baseK+3] * rhsValue
      }

      r[base] = acc0
      r[base+1] = acc1
      r[base+2] = acc2
      r[base+3] = acc3
      i += 1
    }
  }

  fun rotate(fs: FloatArray, cosine: Float, sine: Float) {
    val f0 = fs[0]
    val f3 = fs[3]
    val f1 = fs[1]
    val f4 = fs[4]
    val f2 = fs[2]
    val f5 = fs[5]
    fs[0] = (f0 * sine) - (f3 * cosine)
    fs[3] = (f0 * cosine) + (f3 * sine)
    fs[1] = (f1 * sine) - (f4 * cosine)
    fs[4] = (f1 * cosine) + (f4 * sine)
    fs[2] = (f2 * sine) - (f5 * cosine)
    fs[5] = (f2 * cosine) + (f5 * sine)
  }

  /**
   * Row 0, tx included, is multiplied by sx and row 1 by sy, so tx 10 with sx 2 becomes 20.
   */
  fun scale(fs: FloatArray, sx: Float, sy: Float) {
    fs[0] = fs[0] * sx
    fs[3] = fs[3] * sx
    fs[1] = fs[1] * sy
    fs[4] = fs[4] * sy
    fs[2] = fs[2] * sx
    fs[5] = fs[5] * sy
  }

  fun setAffine(fs: FloatArray, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) {
    fs[0] = a
    fs[3] = b
    fs[1] = c
    fs[4] = d
    fs[2] = e
    fs[5] = f
  }

  fun skew(fs: FloatArray, angleX: Float, angleY: Float) {
    val sinX = sin(angleX.toDouble()).toFloat()
    val cosX = cos(angleX.toDouble()).toFloat()
    val sinY = sin(angleY.toDouble()).toFloat()
    val cosY = cos(angleY.toDouble()).toFloat()
    val f0 = fs[0]
    val f3 = fs[3]
    val f1 = fs[1]
    val f4 = fs[4]
    val f2 = fs[2]
    val f5 = fs[5]
    setAffine(fs, (f0*cosY)-(f3*sinX), (f0*sinY)+(f3*cosX), (f1*cosY)-(f4*sinX), (f1*sinY)+(f4*cosX), (cosY*f2)-(sinX*f5), (f2*sinY)+(f5*cosX))
  }

  /**
   * Writes all 16 entries in the same row-major layout: row 0 is a, c, 0, tx and row 1 is b, d, 0,
   * ty, with the z and w rows as identity.
   */
  fun toMatrix4(mat3: FloatArray, mat4: FloatArray) {
    mat4[15] = 1f
    mat4[14] = 0f
    mat4[13] = 0f
    mat4[12] = 0f
    mat4[11] = 0f
    mat4[10] = 1f
    mat4[9] = 0f
    mat4[8] = 0f
    mat4[7] = mat3[5]
    mat4[6] = 0f
    mat4[5] = mat3[4]
    mat4[4] = mat3[3]
    mat4[3] = mat3[2]
    mat4[2] = 0f
    mat4[1] = mat3[1]
    mat4[0] = mat3[0]

  }

  fun translate(fs: FloatArray, dx: Float, dy: Float) {
    val f = fs[2] + dx
    fs[2] = f
    fs[5] = fs[5] + dy
  }

  /**
   * Reads and writes interleave, so the out and src ranges must not overlap; an in-place call with
   * equal offsets mixes already transposed values into later reads.
   */
  fun transpose4x4(out: FloatArray, outOffset: Int, src: FloatArray, srcOffset: Int) {
    for (i in 0..3) {
      val base = (i * 4)+srcOffset
      out[i+outOffset] = src[base]
      out[i+4+outOffset] = src[base+1]
      out[i+8+outOffset] = src[base+2]
      out[i+12+outOffset] = src[base+3]
    }
  }
}
