/*
 * Names an uploaded file and its optional URL.
 */
package com.valrelio.hh.education.model

data class UploadFileEntity(
        val fileName: String,
        val url: String?)
