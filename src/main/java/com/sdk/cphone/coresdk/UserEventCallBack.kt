package com.sdk.cphone.coresdk

/** A listener the host registers on a session for its own user events. */
interface UserEventCallBack
