package com.talbera.transaction.helper

/** The Map that Alipay's PayTask.payV2 answers: resultStatus ("9000" paid, "6001" cancelled, ...), result, memo. */
class AliPayResult(rawResult: Map<String, String>?) {
    val resultStatus: String = rawResult?.get("resultStatus").orEmpty()
    val result: String = rawResult?.get("result").orEmpty()
    val memo: String = rawResult?.get("memo").orEmpty()
}
