package com.talbera.transaction.bean

/** A checkout bean the API interface names; its fields come with the checkout. */
class PayModeBean
