/*
 * Holds payment data for an order: an aliPay string and a WXPayEntity, both nullable.
 */
package com.valrelio.hh.education.model

data class OrderPayEntity(val aliPay: String?,
                          val wxPay: WXPayEntity?)
