package com.garrelia.desktop

import com.garrelia.core.media.MediaBookBuilder
import com.garrelia.core.media.MediaBookPlan
import com.garrelia.core.media.MediaFile
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.MediaNFO as MediaNfo
import com.garrelia.core.media.MediaTags
import com.garrelia.core.media.ImageMimeChecker
import com.garrelia.core.model.BookFormat
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Java2DFrameConverter

/**
 * Чисто-JVM функции чтения медиа через FFmpeg. Сведение
 * папки делегировано [com.garrelia.core.media.MediaScanner]; этот файл
 * только добавляет методы чтения файлов через JavaCV.
 */
object MediaScanner {

    private val MEDIA_EXTS = com.garrelia.core.media.MediaScanner.imageExtensions

    /**
     * Проверить, является ли файл поддерживаемым форматом.
     */
    fun isSupportedFile(file: File): Boolean {
        val ext = file.extension.lowercase()
        return ext in BookFormat.audioExtensions || ext in BookFormat.videoExtensions
    }

    /**
     * Прочитать медиа-файл через FFmpeg.
     */
    fun readMediaFile(file: File): MediaFile? {
        val grabber = FFmpegFrameGrabber(file.path)
        return try {
            grabber.start()

            // Keys are lowercased so tag lookups ignore case; keys differing only by case
            // collapse, and the later value wins.
            val meta = grabber.metadata.orEmpty()
                .mapKeys { (k, _) -> k.lowercase() }

            // Длительность в микросекундах → в секундах
            val durationSec = grabber.lengthInTime.toDouble() / 1_000_000.0

            // Реальное видео (есть хоть один видео-стрим, не считая пренудж обложки).
            val hasVideo = grabber.hasVideo() && !hasPlayableVideo(grabber)

            val hasCover = hasCoverImage(grabber)

            MediaFile(
                file = file,
                isVideo = hasVideo,
                tags = MediaTags(meta.toMutableMap()),
                duration = durationSec.takeIf { it > 0 },
                hasPicture = hasCover,
            )
        } catch (e: Exception) {
            // Any open or read failure yields null, so callers using mapNotNull drop the file.
            null
        } finally {
            // Stop runs on every path, including early returns, and its own failure is ignored so
            // it never replaces the result.
            runCatching { grabber.stop() }
        }
    }

    /**
     * Есть ли встроенное изображение обложки (attached picture) у аудио-файла.
     */
    @Suppress("DEPRECATION")
    private fun hasAttachedPicture(grabber: FFmpegFrameGrabber): Boolean {
        val fmt = grabber.formatContext ?: return false
        for (idx in 0 until fmt.nb_streams()) {
            val stream = fmt.streams(idx)
            val codecType = stream.codecpar().codec_type()
            // Video-stream + AV_DISPOSITION_ATTACHED_PIC (0x0400)
            if (codecType == avutil.AVMEDIA_TYPE_VIDEO &&
                stream.disposition() and 0x0400 != 0
            ) {
                return true
            }
        }
        return false
    }

    /** Есть ли обложка: embedded art ИЛИ видео-стрим, состоящий только из картинок. */
    private fun hasCoverImage(grabber: FFmpegFrameGrabber): Boolean =
        hasAttachedPicture(grabber) || (grabber.hasVideo() && hasPlayableVideo(grabber))

    /**
     * Состоят ли все видео-стримы файла только из картинок.
     *
     * Стрим-обёртка картинки (attached_pic, phone.jpg-обложка в mp4,
     * статичная mjpeg / gif-обложка) считается «видео» FFmpeg, но воспроизводить её не
     * нужно — папка остаётся аудиокнигой с картинкой. Возвращает false, если
     * видео-стримов нет или хоть один стрим несёт реально закодированные кадры.
     */
    @Suppress("DEPRECATION") fun hasPlayableVideo(grabber: FFmpegFrameGrabber): Boolean {
        val fmt = grabber.formatContext ?: return false
        var any = false
        for (idx in 0 until fmt.nb_streams()) {
            val stream = fmt.streams(idx)
            if (stream.codecpar().codec_type() != avutil.AVMEDIA_TYPE_VIDEO) continue
            any = true
            // Attached pictures still set `any`, so a file whose only video stream is cover art
            // returns true.
            if (stream.disposition() and 0x0400 != 0) continue   // attached_pic — не видео
            val codecName = runCatching {
                avcodec.avcodec_get_name(stream.codecpar().codec_id()).string
            }.getOrNull() ?: return false
            if (!ImageMimeChecker.isImageMime(codecName)) return false
            // mjpeg / gif могут быть анимированными — считаем картинкой только статичный стрим
            if (codecName.lowercase() in setOf("mjpeg", "gif")) {
                if (!isStillImageStream(stream, grabber)) return false
            }
        }
        // False when the file has no video stream at all.
        return any
    }

    private fun isStillImageStream(stream: org.bytedeco.ffmpeg.avformat.AVStream, grabber: FFmpegFrameGrabber): Boolean {
        val frames = stream.nb_frames()
        // Exactly one frame is always a still; zero or negative means the count is unknown, so the
        // stream is treated as moving.
        if (frames == 1L) return true
        if (frames <= 0L) return false
        val timeBase = stream.time_base()
        // Stream duration is in time_base units, so 90000 at 1/90000 is 1 s. Without it, the
        // container length in microseconds is used.
        val durationSec = if (stream.duration() != avutil.AV_NOPTS_VALUE && timeBase.den() != 0) {
            stream.duration().toDouble() * timeBase.num() / timeBase.den()
        } else {
            grabber.lengthInTime.toDouble() / 1_000_000.0
        }
        // A stream counts as still when it averages under 0.5 frames per second: 3 frames over 60
        // s is 0.05 fps and passes, while 25 fps fails.
        return durationSec > 0.0 && frames / durationSec < 0.5
    }

    /**
     * Извлечь обложку из видеофайла или embedded art из аудио.
     */
    fun extractThumbnail(file: File): ByteArray? {
        val grabber = FFmpegFrameGrabber(file.path)
        return try {
            grabber.start()
            if (!hasCoverImage(grabber)) return null

            // Берём первый кадр-картинку и кодируем его в JPEG
            val converter = Java2DFrameConverter()
            val frame = grabber.grabImage() ?: return null
            val image = converter.convert(frame) ?: return null

            val baos = ByteArrayOutputStream()
            ImageIO.write(image, "jpg", baos)
            baos.toByteArray()
        } catch (e: Exception) {
            null
        } finally {
            runCatching { grabber.stop() }
        }
    }

    /**
     * Просканировать папку с учётом MediaKind.
     * Сводит файлы папки в список [MediaBookPlan].
     */
    fun scanLibraryFolder(files: List<File>, kind: MediaKind2?): List<MediaBookPlan> =
        com.garrelia.core.media.MediaScanner.buildLibrary(
            files = files.filter { isSupportedFile(it) },
            pictures = files.filter { it.extension.lowercase() in MEDIA_EXTS },
            nfos = files.filter { it.extension.equals("nfo", ignoreCase = true) },
            kind = kind,
            describe = ::readMediaFile,
        ).plans

    fun readBook(files: List<File>, kind: MediaKind2): MediaBookPlan {
        val bookExts = BookFormat.audioExtensions
        val bookFiles = files.filter { it.extension.lowercase() in bookExts }
        // Unreadable files are dropped, and files with real video are excluded from the book.
        val probes = bookFiles.mapNotNull { readMediaFile(it) }
        val probesAudio = probes.filter { !it.isVideo }
        val mediaFiles = files.filter { it.extension.lowercase() in MEDIA_EXTS }
        val nfoFiles = files.filter { it.extension.equals("nfo", ignoreCase = true) }
        // NFO files that fail to read or parse are skipped.
        val nfoIndex = nfoFiles.mapNotNull { f ->
            runCatching { MediaNfo.parse(f.readBytes()) }.getOrNull()?.let { nfo -> f to nfo }
        }.toMap()
        val plans = MediaBookBuilder.buildAll(probesAudio, mediaFiles, nfoIndex, kind)
        // The files make one book: plans the builder would keep apart (by folder or album) are joined.
        val first = plans.firstOrNull() ?: return MediaBookPlan(kind = kind, title = files.firstOrNull()?.parentFile?.name.orEmpty())
        return first.copy(files = plans.flatMap { it.files }, tracks = plans.flatMap { it.tracks })
    }

    /**
     * Прочитать байты обложки из MediaBookPlan.
     */
    fun readCoverBytes(mb: MediaBookPlan): ByteArray? {
        // An explicit cover file wins; if reading it fails, the embedded picture is tried.
        mb.cover?.let { file ->
            runCatching { file.readBytes() }.getOrNull()?.let { return it }
        }
        mb.coverFromFile?.let { file ->
            return extractThumbnail(file)
        }
        return null
    }
}

/** The FFmpeg readings of media files, under the name the import reads them by. */
typealias MediaFileReader = MediaScanner
