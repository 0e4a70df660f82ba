package com.velvolin.iptv.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Scores up to the first 10 candidates in parallel; returns all HostScores
 *  (live flag tells you which are viable). */
suspend fun CoroutineScope.scoreCandidates(
    candidates: LinkedHashSet<String>, user: String, pass: String,
): List<Catalog.HostScore>
    = candidates.take(10)
        .map { h -> async { probeHost(h, user, pass) } }
        .awaitAll()
