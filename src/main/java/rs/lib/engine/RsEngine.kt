package rs.lib.engine

typealias RsEngine = rs.lib.RsSystemContext
