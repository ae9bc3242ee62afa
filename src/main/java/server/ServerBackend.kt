package server

import backend.Backend

/** The [Backend] reached over HTTP through the configured servers. */
class ServerBackend : Backend
