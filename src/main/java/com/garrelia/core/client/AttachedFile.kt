package com.garrelia.core.client

/** A named file with its MIME type and contents. */
public class AttachedFile(
    public val fileName: String,
    public val mimeType: String,
    public val data: ByteArray,
)
