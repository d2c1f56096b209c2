package rs.lib.env

typealias AndroidEnv = rs.lib.RsSystemContext
