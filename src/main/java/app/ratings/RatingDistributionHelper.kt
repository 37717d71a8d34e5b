package app.ratings

/**
 * Turns the server's distribution rows ([tier, count]) into the chart data the prefs keep:
 * buckets of 100 points (the tiers of the seeded distributions), counts scaled to a total of
 * 10000, optionally smoothed with the neighbouring buckets.
 */
class RatingDistributionHelper {

    /** Sums the counts per 100-point tier, in ascending tier order. */
    fun toBuckets(rows: List<IntArray>): List<IntArray> {
        val sums = sortedMapOf<Int, Int>()
        for (row in rows) {
            val tier = Math.floorDiv(row[0], BUCKET) * BUCKET
            sums[tier] = (sums[tier] ?: 0) + row[1]
        }
        return sums.map { intArrayOf(it.key, it.value) }
    }

    /** Scales the counts so that they add up to 10000; an empty or all-zero list stays as it is. */
    fun normalize(buckets: List<IntArray>): List<IntArray> {
        val total = buckets.sumOf { it[1].toLong() }
        if (total <= 0L) return buckets.map { it.copyOf() }
        return buckets.map { intArrayOf(it[0], Math.round(it[1] * TOTAL.toDouble() / total).toInt()) }
    }

    /** Each count becomes the weighted mean of itself (weight [weight]) and its direct neighbours. */
    fun smooth(buckets: List<IntArray>, weight: Double): List<IntArray> {
        return buckets.indices.map { i ->
            var sum = buckets[i][1] * weight
            var weights = weight
            if (i > 0) { sum += buckets[i - 1][1]; weights += 1.0 }
            if (i < buckets.size - 1) { sum += buckets[i + 1][1]; weights += 1.0 }
            intArrayOf(buckets[i][0], Math.round(sum / weights).toInt())
        }
    }

    fun buildDistribution(rows: List<IntArray>): ArrayList<IntArray> {
        return ArrayList(normalize(toBuckets(rows)))
    }

    private companion object {
        const val BUCKET = 100
        const val TOTAL = 10000
    }
}
