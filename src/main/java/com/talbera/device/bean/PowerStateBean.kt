package com.talbera.device.bean

/** The stream server's register answer (onRegister data): controlStatus 1 when this client controls the phone, otherwise another client or the sharing party does. */
class PowerStateBean(val controlStatus: Int = 1)
