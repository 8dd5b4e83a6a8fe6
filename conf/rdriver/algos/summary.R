# Summary of the numbers given as parameter x, and the row count of the optional source `data` (CSV).
x <- as.numeric(params$x)
if (length(x) == 0 || anyNA(x)) stop("x must hold numbers")
result <- list(n = length(x), mean = mean(x), sd = if (length(x) > 1) sd(x) else NA)
if (!is.null(sources$data)) result$rows <- nrow(read.csv(sources$data))
