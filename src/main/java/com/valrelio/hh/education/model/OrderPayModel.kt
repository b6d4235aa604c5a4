/*
 * Pairs an order payment entity with an integer payment type.
 */
package com.valrelio.hh.education.model

data class OrderPayModel(
        val data: OrderPayEntity,
        val payType: Int)
