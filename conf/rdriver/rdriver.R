# R side of the R driver service (eu.velvevo.core.service.rdriver.SvcRDriver).
# Started by the service as: Rscript rdriver.R <port> <handler name>
# It serves the algorithms on R's own HTTP server (the tools package's dynamic help server, bound to
# 127.0.0.1) at /custom/<handler name>/run?algo=<algorithm file>&p.<name>=<value>…&s.<name>=<path>….
# The algorithm file is sourced in a fresh environment holding `params` (a list of character
# vectors) and `sources` (a list of file paths); it leaves its answer in `result`, sent back as JSON.
# When the environment variable RDRIVER_TOKEN is set, requests must carry it as their
# Authorization header.
args <- commandArgs(TRUE)
port <- as.integer(args[1])
name <- if (length(args) > 1) args[2] else "rdriver"
token <- Sys.getenv("RDRIVER_TOKEN")

toJson <- function(x) {
  if (is.null(x)) return("null")
  if (is.list(x)) {
    items <- vapply(x, toJson, "")
    if (!is.null(names(x)) && all(nzchar(names(x))))
      return(paste0("{", paste0(encodeString(names(x), quote = '"'), ":", items, collapse = ","), "}"))
    return(paste0("[", paste(items, collapse = ","), "]"))
  }
  if (!is.null(names(x))) return(toJson(as.list(x)))
  if (is.factor(x)) x <- as.character(x)
  v <- if (is.character(x)) ifelse(is.na(x), "null", encodeString(x, quote = '"'))
       else if (is.logical(x)) ifelse(is.na(x), "null", ifelse(x, "true", "false"))
       else ifelse(is.finite(x), as.character(x), "null")
  if (length(x) == 1) v else paste0("[", paste(v, collapse = ","), "]")
}

answer <- function(status, value) list(toJson(value), "application/json", character(0), as.integer(status))

handler <- function(path, query, body, headers) {
  hdr <- strsplit(if (is.raw(headers)) rawToChar(headers) else "", "\r?\n")[[1]]
  auth <- sub("^[Aa]uthorization: *", "", hdr[grepl("^[Aa]uthorization:", hdr)])
  if (nzchar(token) && !identical(auth, token)) return(answer(401, list(error = "Unauthorized")))
  if (!identical(sub(".*/", "", path), "run")) return(answer(404, list(error = paste("Unknown path", path))))
  keys <- names(query)
  pick <- function(prefix) {
    sel <- startsWith(keys, prefix)
    split(unname(query[sel]), substring(keys[sel], nchar(prefix) + 1))
  }
  env <- new.env(parent = globalenv())
  env$params <- pick("p.")
  env$sources <- lapply(pick("s."), function(v) v[[1]])
  tryCatch({
    sys.source(query[["algo"]], envir = env)
    answer(200, list(result = env$result))
  }, error = function(e) answer(500, list(error = conditionMessage(e))))
}

assign(name, handler, envir = tools:::.httpd.handlers.env)
options(help.ports = port)
suppressMessages(tools::startDynamicHelp(TRUE))
cat("R driver listening on port", port, "\n")
while (TRUE) Sys.sleep(3600)
