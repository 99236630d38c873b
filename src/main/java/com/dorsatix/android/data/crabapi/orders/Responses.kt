/*
 * Gson shapes for the order endpoints: one order, a page of orders, the fields sent with an order
 * action (values may be null), and a rating with an optional comment.
 */
package com.dorsatix.android.data.crabapi.orders

import com.dorsatix.android.data.crabapi.pagination.PaginationResult
import com.dorsatix.android.data.crabapi.response.DataResponse
import com.dorsatix.android.data.model.order.Order
import com.google.gson.annotations.SerializedName

class OrderResponse : DataResponse<Order>()

class OrderListResponse : DataResponse<PaginationResult<Order>>()

class SubmitOrderActionRequest(@SerializedName("fields") val fields: Map<String, Any?>)

class OrderRateRequest(@SerializedName("rating") val rating: Int, @SerializedName("comment") val comment: String?)
