package com.garrelia.desktop

/** Device-binding state of this computer. */
enum class DeviceBindingState {
    /**
     * MachineIdentity.deviceState picks the value; the order of its checks decides which state
     * applies.
     */
    Fresh,
    Adopted,
    Same,
    NewComputer,
    Unbound,
    Unavailable,
}
