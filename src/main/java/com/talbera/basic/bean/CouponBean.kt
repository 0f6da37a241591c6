package com.talbera.basic.bean

/** A checkout bean the API interface names; its fields come with the checkout. */
class CouponBean
