package rs.lib.mp.gl.core

// The landscape sheets name the one vertex-buffer class in these ways.
typealias GlMesh = Mesh
typealias MeshBuffer = Mesh
typealias GlVertexBuffer = Mesh
typealias BlendModes = Mesh
