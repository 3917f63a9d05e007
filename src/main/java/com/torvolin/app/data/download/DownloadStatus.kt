/*
 * The three states a download can be in, read by DownloadProgress's done and failed.
 */
package com.torvolin.app.data.download

enum class DownloadStatus { DOWNLOADING, DONE, FAILED }
