package com.valrelio.hh.education

/**
 * The map PayTask.payV2 answers: resultStatus (9000 paid, 8000 pending, 6001 cancelled, 6002
 * network error, 4000 failed) and result, the signed answer text. A missing key reads as null.
 */
class PayResult(rawResult: Map<String, String>?) {
    val resultStatus: String? = rawResult?.get("resultStatus")
    val result: String? = rawResult?.get("result")
}
