package com.garrelia.core.readers

/**
 * Where support was found.
 */
enum class SupportSource { Account, Device, None, Unknown }
