/*
 * Implements the platform Balloon contract for a backend client session: the balloon's Swing
 * content is converted into a BeBalloon model and published in the session's shared popup model
 * map rather than painted locally. show() runs a series of guard checks, notifies listeners,
 * registers the content with a ShowingContainer, builds the model, and attaches a position context
 * taken from the tracker before storing the model under a per-instance id. Hiding can start from
 * the model's hideWithResult signal, from removal of that id from the shared map, or from a local
 * hide or dispose call. All of these go through hideAndDispose, which uses the nested lifetime as
 * its one-shot flag. The companion holds the id counter and the string tables used for trace
 * messages.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JLayeredPane

import kotlin.Unit

/**
 * Several Balloon members are no-ops or fixed values here, because the shown code does no sizing,
 * bounds or animation on this side.
 */
class RdBalloon(
  private val session: ClientAppSession,
  private val settings: RdBalloonSettings,
) : Balloon {
  /**
   * Map shared by every balloon of the session; this instance only adds and removes the entry
   * under its own balloonRdMapId.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * Terminating this nested lifetime ends the model conversion and both advise subscriptions made
   * in show; its liveness also serves as the hidden/disposed state.
   */
  private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime = lifetimeDefinition.lifetime
  /**
   * The counter lives in the companion, so ids are unique across all instances in the process and
   * start at 1 because incrementAndGet runs before the read.
   */
  private val balloonRdMapId = idCounter.incrementAndGet()

  /**
   * A set ignores duplicate registrations, and copy-on-write iteration lets a listener register
   * another listener during a fire without a concurrent modification error.
   */
  private val myPopupListeners = CopyOnWriteArraySet<JBPopupListener>()
  private var balloonBeModel: BeBalloon? = null
  private var myOnClickListener: ActionListener? = null

  private var isShown = false
  private var showingContainer: ShowingContainer? = null

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    show(PositionTracker.Static(target), preferredPosition)
  }

  /**
   * The pane must be non-null; the balloon is anchored at its top-left corner, above.
   */
  override fun show(pane: JLayeredPane?) {
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  /**
   * Anchors at the centre; for a 200x100 component the point is (100, 50).
   */
  override fun showInCenterOf(component: JComponent?) {
    component!!
    val size: Dimension = component.size
    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val stringKey = 64676274066088L
    logger.trace(decodeString(-1638443775, 1638454400, stringKey.toInt()))
    // Content flagged as a fake balloon or a notification balloon is dropped before any listener
    // fires or any model is published.
    if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
      logger.trace(decodeString(-1638443776, 1638437653, stringKey.toInt()))
      return
    }
    if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
      logger.trace(decodeString(-1638443769, 1638439682, stringKey.toInt()))
      return
    }
    if (isShown) {
      logger.trace(decodeString(-1638443770, 1638448722, stringKey.toInt()))
      return
    }
    // Only a present but invisible component stops the show; a null tracker or null component
    // passes this check.
    if (tracker?.component?.isVisible == false) {
      logger.trace(decodeString(-1638443771, 1638443660, stringKey.toInt()))
      return
    }

    // beforeShown fires before isShown is set and before the model exists, so listeners cannot see
    // a published model yet.
    fireBeforeShown()
    isShown = true

    val project = tracker?.component?.let { DataManager.getInstance().getDataContext(it).getProject() }
    // A null ShowingContainer leaves showingContainer null, and hideAndDispose then has nothing to
    // remove.
    showingContainer = ShowingContainer.getInstance(project)?.also { it.add(settings.content) }

    // Conversion is bound to lifetime, so terminating it in hideAndDispose also ends whatever the
    // conversion tracks.
    val beModel = toBeModel(
      settings.content,
      TrackOptions(session, conversionContext = BeConversionContext.POPUP),
      lifetime
    )
    val balloonBeModel = BeBalloon(BeBehaviorControl(beModel), settings.toBeModel())
    // The position context is set before the model is put into beBalloons.
    enrichContext(balloonBeModel, tracker, preferredPosition)
    this.balloonBeModel = balloonBeModel

    // A hide result coming from the model side is passed straight through as the isOk flag of
    // onClosed.
    balloonBeModel.hideWithResult.advise(lifetime) { result ->
      val lambdaKey = 582123277822L
      logger.trace { decodeString(-1992275390, 1992267821, lambdaKey.toInt()) + result }
      hideAndDispose(result)
    }
    // The handler is called for add and remove events of every balloon in the map, including this
    // balloon's own Add from the put below; only a Remove of this balloon's id hides it.
    beBalloons.adviseAddRemove(lifetime) { addRemove, rdMapId: Int, _ ->
      val lambdaKey = 120058268526468L
      logger.trace {
        decodeString(1047699509, -1047721069, lambdaKey.toInt()) + addRemove +
          decodeString(1047699508, -1047719928, lambdaKey.toInt()) + rdMapId
      }
      if (rdMapId == this.balloonRdMapId && addRemove == AddRemove.Remove) {
        logger.trace {
          decodeString(1047699507, -1047699574, lambdaKey.toInt()) + rdMapId
        }
        hideAndDispose(false)
      } else {
        logger.trace(decodeString(1047699506, 1047711227, lambdaKey.toInt()))
      }
    }
    logger.trace {
      decodeString(-1638443765, -1638463128, stringKey.toInt()) + balloonRdMapId +
        decodeString(-1638443766, 1638436258, stringKey.toInt())
    }
    // Storing the entry happens after both subscriptions exist, so its own Add event reaches the
    // handler above and is ignored there.
    beBalloons[balloonRdMapId] = balloonBeModel

    // Layout is requested only after the entry is in the map; the application-wide BalloonListener
    // is told last.
    balloonBeModel.updateLayout.fire(Unit)
    balloonListener.balloonShown(this)
  }

  /**
   * Resolves the publisher from the application message bus on every access instead of caching it.
   */
  private val balloonListener get() = ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)

  /**
   * Picks the context type from the component under the tracker: an editor text area, an editor
   * gutter, or any other component.
   */
  private fun enrichContext(
    beBalloon: BeBalloon,
    tracker: PositionTracker<Balloon>?,
    preferredPosition: Balloon.Position?
  ) {
    // With no tracker, or no location from it, the model keeps no context at all.
    val point = tracker
      ?.recalculateLocation(this)
      ?: return
    val position = BeUtil.toBePosition(preferredPosition)

    // For a Static tracker the component comes from the RelativePoint itself; other trackers
    // supply their own component.
    val component = when (tracker) {
      is PositionTracker.Static<*> -> point.originalComponent
      else -> tracker.component
    }
    if (component is EditorComponentImpl) {
      // A point context that is already an editor context is used as it is; otherwise one is built
      // from the editor's text control id.
      val pointContext = BeBackendContextProvider.getPointContext(session, point, null)
      if (pointContext is BePopupPositionEditorContext) {
        beBalloon.context.set(pointContext)
        return
      }

      val editor = component.editor
      val textControlId = editor.getTextControlId()
        ?: return
      // When ANCHOR_POPUP_POSITION is set, that visual position is converted to a logical line,
      // column and leansForward anchor; without it only the text control id and position are sent.
      val visualPosition = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
      val context = if (visualPosition == null) {
        BePopupPositionEditorContext(textControlId, position)
      } else {
        val offset = editor.visualToLogicalPosition(visualPosition)
        val anchor = BeEditorAnchor(offset.line, offset.column, offset.leansForward)
        BePopupPositionEditorAnchorContext(anchor, textControlId, position)
      }
      beBalloon.context.set(context)
    } else if (component is EditorGutterComponentEx) {
      val editor = component.editor
      // A gutter context needs an EditorImpl, a backend synchronizer and its text control id; if
      // any is missing, no context is set.
      val backendView = (editor as? EditorImpl) ?: return
      val synchronizer = BackendEditorHost.getSynchronizer(backendView) ?: return
      val textControlId = synchronizer.textControlId
        ?: return
      // The line is computed from the point's pixel coordinates in the editor.
      val line = backendView.xyToLogicalPosition(point.originalPoint).line
      beBalloon.context.set(BePopupPositionEditorGutterContext(line, 0, textControlId, position))
    } else {
      // For other components the context is set only when the provider returns one.
      val pointContext = BeBackendContextProvider.getPointContext(session, point, position = position)
      if (pointContext != null) {
        beBalloon.context.set(pointContext)
      }
    }
  }

  /**
   * Reports a zero size; layout on this side is requested only through updateLayout.
   */
  override fun getPreferredSize(): Dimension {
    return Dimension(0, 0)
  }

  override fun setBounds(bounds: Rectangle?) {
  }

  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  /**
   * A fresh event is created for each listener.
   */
  private fun fireBeforeShown() {
    for (listener in myPopupListeners) {
      listener.beforeShown(LightweightWindowEvent(this))
    }
  }

  private fun fireOnClosed(isOk: Boolean) {
    for (listener in myPopupListeners) {
      listener.onClosed(LightweightWindowEvent(this, isOk))
    }
  }

  /**
   * The no-argument hide counts as a close that is not OK.
   */
  override fun hide() {
    logger.trace(decodeString(1503086777, 1503092279, 70859873537823L.toInt()))
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val stringKey = 82252255564067L
    logger.trace(
      decodeString(-663120250, 663116289, stringKey.toInt()) + ok +
        decodeString(-663120249, -663099415, stringKey.toInt())
    )
    hideAndDispose(ok)
  }

  /**
   * The early return makes this idempotent: Disposer.dispose(this) below calls dispose, which
   * re-enters here and stops because the lifetime is already terminated.
   */
  private fun hideAndDispose(isOk: Boolean) {
    val stringKey = 24522702383967L
    logger.trace(decodeString(-1560875804, 1560900757, stringKey.toInt()) + isOk)
    if (with(lifetimeDefinition) { isNotAlive }) {
      logger.trace(decodeString(-1560875803, -1560877232, stringKey.toInt()))
      return  // already hidden
    }
    logger.trace(decodeString(-1560875802, -1560876041, stringKey.toInt()))
    isShown = false
    showingContainer?.remove(settings.content)
    logger.trace(decodeString(-1560875801, -1560887238, stringKey.toInt()))
    // Terminating before the map removal ends the add/remove subscription, so the removal below
    // cannot call back into this method through the Remove handler.
    lifetimeDefinition.terminate()
    fireOnClosed(isOk)
    logger.trace(
      decodeString(-1560875808, -1560877334, stringKey.toInt()) + balloonRdMapId +
        decodeString(-1560875807, -1560879761, stringKey.toInt())
    )
    // Removing the entry lets the other side of the shared map see the balloon is gone.
    beBalloons.remove(balloonRdMapId)
    Disposer.dispose(this)
  }

  override fun setAnimationEnabled(enabled: Boolean) {
  }

  /**
   * True from a successful show until hideAndDispose runs.
   */
  override fun wasFadedIn(): Boolean {
    return isShown
  }

  /**
   * Fade-out and disposal both equal termination of the lifetime, since no animation is done here.
   */
  override fun wasFadedOut(): Boolean {
    return !lifetime.isAlive
  }

  override fun isDisposed(): Boolean {
    return !lifetime.isAlive
  }

  override fun setTitle(title: String?) {
    settings.setTitle(title)
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  /**
   * Before show, balloonBeModel is null and this does nothing; the tracker overload ignores its
   * tracker and only requests layout again.
   */
  override fun revalidate() {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }

  /**
   * Shared by all instances: the logger, the id counter, and the string tables used for trace
   * messages.
   */
  companion object {
    // Lookup table of per-string offsets, selected by the first character of an encoded string.
    private val DECODE_OFFSETS = intArrayOf(
      73, 232, 255, 57, 224, 145, 150, 131, 201, 24,
      97, 247, 225, 124, 93, 47, 67, 52, 139, 18,
      193, 186, 25, 8, 235, 95, 245, 152, 160, 237,
      98, 233, 53, 20, 5, 144, 19, 107, 37, 179,
      80, 42, 77, 177, 114, 181, 252, 171, 148, 239,
      105, 161, 104, 113, 11, 75, 118, 191, 197, 125,
      220, 100, 81, 38, 166, 195, 173, 149, 221, 10,
      74, 219, 122, 64, 79, 137, 198, 174, 212, 134,
      26, 246, 92, 54, 23, 3, 229, 55, 183, 165,
      240, 142, 205, 228, 187, 222, 251, 12, 126, 96,
      155, 127, 39, 36, 230, 30, 0, 146, 147, 154,
      101, 33, 130, 217, 40, 215, 208, 168, 227, 189,
      164, 7, 87, 169, 213, 249, 61, 167, 43, 223,
      188, 91, 72, 90, 85, 121, 136, 151, 180, 250,
      184, 108, 178, 62, 48, 162, 34, 190, 45, 129,
      49, 170, 209, 234, 176, 119, 6, 140, 153, 32,
      106, 202, 157, 88, 172, 76, 231, 254, 248, 163,
      116, 185, 78, 110, 66, 117, 41, 89, 123, 159,
      226, 9, 243, 218, 112, 238, 83, 17, 199, 109,
      71, 21, 158, 132, 46, 14, 210, 2, 1, 206,
      192, 35, 22, 29, 200, 156, 13, 115, 204, 4,
      69, 241, 82, 70, 84, 111, 214, 68, 65, 58,
      138, 143, 27, 102, 133, 28, 128, 63, 253, 60,
      236, 141, 207, 94, 59, 120, 135, 16, 216, 99,
      50, 175, 44, 211, 103, 15, 56, 51, 203, 31,
      194, 182, 86, 244, 196, 242
    )

    // Per-position masks applied while unpacking the string chunks.
    private val CHUNK_MASKS = intArrayOf(8, 127, 59, 5, 79, 101, 74)

    /**
     * Both arrays have 31 slots; decodedStrings caches each result so an index is decoded at most
     * once.
     */
    private val encodedStrings = arrayOfNulls<String>(31)
    private val decodedStrings = arrayOfNulls<String>(31)

    init {
      val nextIndex = unpackStrings("", 7, 98, 0)
      unpackStrings("", 28, 94, nextIndex)
    }

    private val logger = Logger.getInstance(RdBalloon::class.java)

    private val idCounter = AtomicInteger()

    // Splits a packed blob into length-prefixed chunks, unmasks each one and stores it from startIndex on.
    private fun unpackStrings(blob: String, firstLength: Int, mask: Int, startIndex: Int): Int {
      // The first chunk's length is given; after each chunk, the character at the next position
      // holds the next chunk's length, and position++ skips over it. With firstLength 3, the first
      // chunk is 0..2, position 3 holds the next length, and the next chunk starts at 4.
      var index = startIndex
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        var charIndex = 0
        do {
          // Each character is XORed with mask combined with one of the seven chunk masks, chosen
          // by the character's position within the chunk.
          chars[charIndex] = (chars[charIndex].code xor (mask xor CHUNK_MASKS[charIndex % 7])).toChar()
          charIndex++
        } while (charIndex < chars.size)
        encodedStrings[index++] = String(chars).intern()
        position += length
        if (position >= blob.length) {
          // The next free index is returned, so a second call keeps filling the array after the
          // first.
          return index
        }
        length = blob[position].code
      }
    }

    // Decodes (and caches) the string selected by selector and seed, using key for the rolling masks.
    private fun decodeString(selector: Int, key: Int, seed: Int): String {
      // The low 16 bits of the combined XOR select the slot, and it has to fall within the 31
      // slots.
      val index = (selector xor seed xor 0x7ab) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first stored character selects the offset from the table.
        val offset = DECODE_OFFSETS[chars[0].code and 0xff]
        val mixed = key xor seed
        // Both starting keys subtract the offset modulo 256; a low byte of 10 with offset 20 gives
        // -10, which wraps to 246.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After each character, its key is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so a key of 1
        // rotates to 32 before that XOR.
        for (charIndex in chars.indices) {
          if (charIndex % 2 == 0) {
            chars[charIndex] = (chars[charIndex].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[charIndex].code) and 0xff
          } else {
            chars[charIndex] = (chars[charIndex].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[charIndex].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
