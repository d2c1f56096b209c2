package rs.lib.mp.gl.core;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import kotlin.Pair;

/**
 * Vertex data laid out as its attributes (component count, GL type) in order, uploaded on each
 * draw; attribute i goes to location i. Declared in Java so that callers may use its accessors as
 * properties or as methods.
 */
public class Mesh {
    private final ArrayList<Pair<Integer, Integer>> attributes = new ArrayList<>();
    private short[] indices;
    private short[] vertices;
    private int maxIndices;
    private int vertexBufferId;
    private int indexBufferId;

    public ArrayList<Pair<Integer, Integer>> getAttributes() {
        return attributes;
    }

    public short[] getIndices() {
        return indices;
    }

    public void setIndices(short[] indices) {
        this.indices = indices;
    }

    public void setVertices(short[] vertices) {
        this.vertices = vertices;
    }

    public int getMaxIndices() {
        return maxIndices;
    }

    public void setMaxIndices(int maxIndices) {
        this.maxIndices = maxIndices;
    }

    private static int typeSize(int type) {
        if (type == GLES20.GL_FLOAT) return 4;
        if (type == GlUtils.INSTANCE.getHalfFloatType() || type == GLES20.GL_SHORT || type == GLES20.GL_UNSIGNED_SHORT) return 2;
        return 1;
    }

    private int stride() {
        int stride = 0;
        for (Pair<Integer, Integer> a : attributes) stride += a.getFirst() * typeSize(a.getSecond());
        return stride;
    }

    private static int genBuffer() {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        return ids[0];
    }

    private void bindVertices(Buffer data, int bytes) {
        if (vertexBufferId == 0) vertexBufferId = genBuffer();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bytes, data, GLES20.GL_STREAM_DRAW);
        int stride = stride();
        int offset = 0;
        for (int i = 0; i < attributes.size(); i++) {
            Pair<Integer, Integer> a = attributes.get(i);
            GLES20.glEnableVertexAttribArray(i);
            GLES20.glVertexAttribPointer(i, a.getFirst(), a.getSecond(), a.getSecond() == GLES20.GL_UNSIGNED_BYTE, stride, offset);
            offset += a.getFirst() * typeSize(a.getSecond());
        }
    }

    private void unbind() {
        for (int i = 0; i < attributes.size(); i++) GLES20.glDisableVertexAttribArray(i);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private static Buffer shortBuffer(short[] data, int length) {
        return ByteBuffer.allocateDirect(length * 2).order(ByteOrder.nativeOrder()).asShortBuffer().put(data, 0, length).position(0);
    }

    /**
     * Draws vertexCount indices (all when negative) of indexData, or of the mesh's own indices,
     * over the first vertexDataLength shorts (all when negative) of vertexData or of the mesh's
     * own vertices; without indices it draws vertexCount vertices.
     */
    public void draw(short[] vertexData, short[] indexData, int mode, int vertexCount, int vertexDataLength) {
        short[] data = vertexData != null ? vertexData : vertices;
        if (data == null) return;
        int length = vertexDataLength < 0 ? data.length : vertexDataLength;
        bindVertices(shortBuffer(data, length), length * 2);
        short[] index = indexData != null ? indexData : indices;
        if (index == null) {
            GLES20.glDrawArrays(mode, 0, vertexCount < 0 ? length * 2 / stride() : vertexCount);
        } else {
            drawElements(index, mode, vertexCount);
        }
        unbind();
    }

    /** Draws indexCount indices (all when negative) of indexData. */
    private void drawElements(short[] index, int mode, int indexCount) {
        if (indexBufferId == 0) indexBufferId = genBuffer();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, index.length * 2, shortBuffer(index, index.length), GLES20.GL_STREAM_DRAW);
        GLES20.glDrawElements(mode, indexCount < 0 ? index.length : indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
    }

    private static Buffer floatBuffer(float[] data) {
        return ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(data).position(0);
    }

    /** Draws indexCount indices (all when negative) of indexData over the float vertexData. */
    public void draw(float[] vertexData, short[] indexData, int mode, int indexCount) {
        bindVertices(floatBuffer(vertexData), vertexData.length * 4);
        drawElements(indexData, mode, indexCount);
        unbind();
    }

    public void draw(float[] vertexData, short[] indexData, int mode) {
        draw(vertexData, indexData, mode, -1);
    }

    public void draw(short[] vertexData, short[] indexData, int mode) {
        draw(vertexData, indexData, mode, -1, -1);
    }

    /** Draws vertexCount vertices as a triangle strip. */
    public void draw(short[] vertexData, int vertexCount) {
        draw(vertexData, null, GLES20.GL_TRIANGLE_STRIP, vertexCount, -1);
    }

    public void draw(float[] vertexData, int vertexCount) {
        bindVertices(floatBuffer(vertexData), vertexData.length * 4);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        unbind();
    }

    /** Draws vertexCount vertices through the mesh's indices, or as a fan without them. */
    public void drawIndexed(short[] vertexData, int vertexCount) {
        if (indices == null) draw(vertexData, null, GLES20.GL_TRIANGLE_FAN, vertexCount, -1);
        else draw(vertexData, null, GLES20.GL_TRIANGLES, vertexCount, -1);
    }

    public void dispose() {
        int[] ids = {vertexBufferId, indexBufferId};
        GLES20.glDeleteBuffers(2, ids, 0);
        vertexBufferId = 0;
        indexBufferId = 0;
    }
}
