package com.talbera.device.bean

/** The stream server's register answer (onRegister data): who holds control of the phone now; 1 another client of the account or the sharing party. */
class PowerStateBean(val powerStatus: Int = 0)
