package com.garrelia.core.pdf

class CleanPlan(
    /** 页对象号 → 新内容流解码字节 */
    val contents: Map<Int, ByteArray>,
    /** 批注 → 是否删除 */
    val dropsAnnotation: (PdfDictionary) -> Boolean,
    /** 需要换图的图像流 */
    val scans: List<PdfStream>,
    /** 图像流 → 新图像（null 则不动原图） */
    val cleaning: (PdfStream) -> ImageDecoder.EncodedImage?,
    /** 新 Title；null 保留原值 */
    val title: String?,
)
