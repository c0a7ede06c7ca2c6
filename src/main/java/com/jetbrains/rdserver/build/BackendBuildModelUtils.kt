/*
 * Converts IntelliJ build events into the rd protocol models, replacing every build, event and
 * parent id with a Long from the project's ThreadSafeIdHolder service. The public
 * BuildEvent.toProtocolModel picks a model by the event's runtime type. It hands the descriptor,
 * result, message kind and file position to private converters. A message event with a null
 * parentId is logged as an error and gets the id obtained for the value 0. The logged text is
 * rebuilt on first use by decodeString from lazily unpacked entries, and each result is cached by
 * index in decodedStrings.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/**
 * Built on first read without synchronization (LazyThreadSafetyMode.NONE), so concurrent first
 * reads may each call decodeString.
 */
val logIfNullMessage by lazy(LazyThreadSafetyMode.NONE) { decodeString(1774687800 - 17824, -1774687800 - -18856, 118642401931410L.toInt()) }

/**
 * Branch order matters: StartBuildEvent and FinishBuildEvent are subtypes of StartEvent and
 * FinishEvent, so testing them first keeps a build start's descriptor and console id.
 * consoleTextControlId is used only for StartBuildEvent. Unmatched event types become
 * PlainBuildEventModel.
 */
fun BuildEvent.toProtocolModel(project: Project, buildId: Any, consoleTextControlId: TextControlId? = null): BuildEventModel =
    when (val event = this) {
        is StartBuildEvent -> StartBuildEventModel(toProtocolModel(event.buildDescriptor, project), consoleTextControlId, project.getIdFrom(buildId), project.getIdFrom(event.id), event.parentId?.let { project.getIdFrom(it) }, event.eventTime, event.message)
        is StartEvent -> StartEventModel(project.getIdFrom(buildId), project.getIdFrom(event.id), event.parentId?.let { project.getIdFrom(it) }, event.eventTime, event.message)
        is FinishBuildEvent -> FinishBuildEventModel(toProtocolModel(event.result), project.getIdFrom(buildId), project.getIdFrom(event.id), event.parentId?.let { project.getIdFrom(it) }, event.eventTime, event.message)
        is FinishEvent -> FinishEventModel(toProtocolModel(event.result), project.getIdFrom(buildId), project.getIdFrom(event.id), event.parentId?.let { project.getIdFrom(it) }, event.eventTime, event.message)
        is MessageEvent -> MessageEventModel(toProtocolModel(event.kind), event.group, event.getNavigatable(project)?.toProtocolModel(), event.result.details, project.getIdFrom(buildId), project.getIdFrom(event.id), project.getIdFrom(logIfNull(event.parentId, 0)), event.eventTime, event.message)
        is OutputBuildEvent -> OutputBuildEventModel(event.isStdOut, project.getIdFrom(buildId), project.getIdFrom(event.id), event.parentId?.let { project.getIdFrom(it) }, event.eventTime, event.message)
        is ProgressBuildEvent -> ProgressBuildEventModel(event.total, event.progress, event.unit, project.getIdFrom(buildId), project.getIdFrom(event.id), event.parentId?.let { project.getIdFrom(it) }, event.eventTime, event.message)
        else -> PlainBuildEventModel(project.getIdFrom(buildId), project.getIdFrom(event.id), event.parentId?.let { project.getIdFrom(it) }, event.eventTime, event.message)
    }

/**
 * Every id placed in the models goes through this one project-level service.
 */
private fun Project.getIdFrom(value: Any): Long = service<ThreadSafeIdHolder>().getId(value)

private fun Navigatable.toProtocolModel(): FilePositionModel? =
    when (this) {
        is FileNavigatable -> {
            // A FileNavigatable without a file descriptor yields null, as any other Navigatable
            // does, so the message is sent with no file position.
            fileDescriptor?.let { FilePositionModel(it.file.path, it.line, it.column) }
        }
        else -> null
    }

/**
 * The when is an expression over an enum, so it must cover every Kind; a new constant would stop
 * compilation until it is mapped here.
 */
private fun toProtocolModel(kind: MessageEvent.Kind) : MessageEventKind =
    when (kind) {
        MessageEvent.Kind.ERROR -> MessageEventKind.Error
        MessageEvent.Kind.WARNING -> MessageEventKind.Warning
        MessageEvent.Kind.INFO -> MessageEventKind.Info
        MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
        MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
    }

/**
 * Subtypes are matched in order; any EventResult that is not success, failure or skipped maps to
 * Other.
 */
private fun toProtocolModel(result: EventResult): BuildResultKindModel =
    when (result) {
        is SuccessResult -> BuildResultKindModel.Success
        is FailureResult -> BuildResultKindModel.Failure
        is SkippedResult -> BuildResultKindModel.Skipped
        else -> BuildResultKindModel.Other
    }

private fun toProtocolModel(buildDescriptor: BuildDescriptor, project: Project): BuildDescriptorModel {
    // Only DefaultBuildDescriptor carries the tool-window and focus flags; for any other
    // descriptor all three are sent as null.
    val descriptor = buildDescriptor as? DefaultBuildDescriptor
    val activateToolWindowWhenAdded: Boolean? = descriptor?.isActivateToolWindowWhenAdded
    val activateToolWindowWhenFailed: Boolean? = descriptor?.isActivateToolWindowWhenFailed
    val autoFocusContent: Boolean? = descriptor?.isAutoFocusContent

    return BuildDescriptorModel(project.getIdFrom(buildDescriptor.id), buildDescriptor.title, buildDescriptor.workingDir, buildDescriptor.startTime, activateToolWindowWhenAdded, activateToolWindowWhenFailed, autoFocusContent)
}

/**
 * Returns value when present; on null it logs an error through the BuildHost logger and returns
 * defaultValue instead of throwing, so conversion goes on. Example: logIfNull(null, 0) logs once
 * and returns 0.
 */
private fun <T> logIfNull(value: T?, defaultValue: T) : T {
    if (value == null) {
        Logger.getInstance(BuildHost::class.java).error(logIfNullMessage)
    }
    return value ?: defaultValue
}

private fun decodeString(offset: Int, g: Int, secondOffset: Int): String {
    // The low 16 bits of offset xor secondOffset xor the constant give one index for both the
    // packed entry and its cache slot.
    val i = (offset xor secondOffset xor 0xffffa01b.toInt()) and 0xffff
    if (decodedStrings[i] == null) {
        val chars = encryptedStrings[i]!!.toCharArray()
        // The entry's first character, reduced to its low byte, selects the seed from
        // substitutionTable; an index beyond the table falls back to 0xa0.
        val secondSeed = substitutionTable.getOrElse(chars[0].code and 0xff) { 0xa0 }
        val xoredOffset = g xor secondOffset
        // Wraps the difference into 0..255. Example: low byte 10 with seed 30 gives -20, then 236.
        var f1 = (xoredOffset and 0xff) - secondSeed; if (f1 < 0) f1 += 256
        var f2 = ((xoredOffset and 0xffff) ushr 8) - secondSeed; if (f2 < 0) f2 += 256
        // Even positions use key f1 and odd positions use f2, so the two interleaved halves decode
        // independently.
        for (i2 in chars.indices) {
            if (i2 % 2 == 0) {
                chars[i2] = (chars[i2].code xor f1).toChar()
                // shl 5 combined with ushr 3 and the mask on the next line rotates the byte left
                // by 5. The decoded character is then mixed in, so each key depends on every
                // earlier character of its parity.
                f1 = ((f1 shl 5) or (f1 ushr 3)) xor chars[i2].code
                f1 = f1 and 0xff
            } else {
                chars[i2] = (chars[i2].code xor f2).toChar()
                f2 = ((f2 shl 5) or (f2 ushr 3)) xor chars[i2].code
                f2 = f2 and 0xff
            }
        }

        // Interned, so later calls for the same index return the identical instance.
        decodedStrings[i] = String(chars).intern()
    }
    return decodedStrings[i]!!
}

private val substitutionTable = intArrayOf(176, 185, 56, 84, 48, 38, 113, 254, 247, 17, 135, 112, 124, 81, 236, 231, 20, 188, 106, 14, 100, 152, 2, 166, 1, 144, 192, 72, 206, 123, 126, 214, 36, 24, 137, 209, 111, 157, 174, 68, 128, 136, 76, 243, 253, 119, 158, 228, 222, 102, 241, 239, 171, 211, 57, 180, 219, 140, 104, 96, 29, 16, 205, 242, 58, 9, 62, 184, 147, 95, 251, 115, 105, 117, 101, 248, 172, 71, 230, 208, 15, 87, 8, 133, 41, 179, 93, 50, 132, 235, 143, 215, 46, 6, 183, 64, 190, 165, 55, 33, 49, 94, 34, 178, 99, 244, 63, 79, 37, 216, 28, 19, 191, 54, 5, 189, 125, 199, 30, 86, 129, 182, 200, 92, 89, 130, 255, 234, 60, 238, 138, 245, 168, 227, 145, 73, 202, 204, 155, 25, 7, 4, 65, 75, 210, 164, 78, 169, 246, 67, 118, 201, 131, 196, 31, 240, 13, 114, 103, 12, 177, 18, 10, 193, 21, 116, 224, 170, 77, 213, 197, 217, 159, 151, 139, 146, 134, 3, 35, 154, 82, 69, 233, 207, 83, 150, 149, 175, 142, 70, 220, 59, 162, 23, 198, 156, 153, 74, 195, 27, 66, 229, 161, 26, 88, 108, 80, 148, 45, 39, 44, 186, 52, 42, 212, 141, 167, 61, 0, 85, 98, 91, 51, 11, 40, 90, 221, 237, 187, 218, 47, 32, 163, 43, 226, 109, 232, 223, 97, 173, 120, 122, 252, 107, 225, 250, 203, 121, 22, 249, 181, 127, 110, 194, 53)

// Two packed blocks; after each entry the next character holds the length of the following entry,
// and every character is masked with the block's seed and a 7-value key
private val encryptedStrings: Array<String?> by lazy {
    // Sized to match decodedStrings; count places entries from both blocks in sequence.
    val strings = Array<String?>(18) { null }
    var count = 0
    for ((temp, firstLength, seed) in listOf(Triple("", 6, 9), Triple("", 16, 115))) {
        var i = -1
        // Holds the current entry's length, starting with the block's firstLength.
        var xor = firstLength
        while (true) {
            // Steps past the length character, or from -1 to 0 on the first pass.
            i++
            val s = temp.substring(i, i + xor).toCharArray()
            for (j in s.indices) {
                // The mask is the block seed xor one of seven values picked by j mod 7. Example: j
                // = 8 gives 8 % 7 = 1, so the mask is seed xor 27.
                s[j] = (s[j].code xor (seed xor
                    when (j % 7) {
                        0 -> 83
                        1 -> 27
                        2 -> 95
                        3 -> 109
                        4 -> 96
                        5 -> 59
                        else -> 68
                    }
                )).toChar()
            }
            strings[count++] = String(s).intern()
            i += xor
            // The loop ends once the index reaches the block's end, so the last entry has no
            // length character after it.
            if (i >= temp.length) break
            // The character's code is taken as the next entry's length.
            xor = temp[i].code
        }
    }
    strings
}

/**
 * Filled lazily by decodeString; a null slot means that index has not been decoded yet.
 */
private val decodedStrings = Array<String?>(18) { null }
