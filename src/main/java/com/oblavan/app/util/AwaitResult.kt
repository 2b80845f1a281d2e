@file:JvmName("AwaitResult")

package com.oblavan.app.util

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

/** Suspends until the task completes: its result, or its exception thrown. */
suspend fun <T> Task<T>.awaitResult(): T = await()

@JvmName("awaitTask")
suspend fun <T> awaitResult(task: Task<T>): T = task.await()
