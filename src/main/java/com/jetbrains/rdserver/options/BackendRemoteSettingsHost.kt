/*
 * Hosts the backend side of a remote settings dialog for one client session. It publishes a
 * RemoteSettingsSession into the session's protocol model under a key built from the project id,
 * and rebuilds that session when plugins load or unload. createNewSession gathers the
 * configurables, wires the dialog's apply and cancel signals and each configurable model, and
 * sends every Swing component to the client through direct transfer components. Refreshes are
 * coalesced by an atomic flag and run on the EDT, and a still-active session is only replaced
 * after it reports that it can be disposed. Components are cached per configurable instance and
 * disposed together when the dialog is applied or cancelled.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.awt.Component
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Everything the host subscribes to (model signals, the message bus, the data provider) is tied to
 * lifetime, so ending that lifetime detaches it; project may be null, and then the key carries a
 * null project id.
 */
class BackendRemoteSettingsHost(
  private val lifetime: Lifetime,
  private val project: Project?,
  private val session: ClientAppSession,
) {

  /**
   * Each host reads and writes only this one entry of remoteSettingsSessions, so hosts with
   * different project ids never touch each other's sessions.
   */
  private val key: RemoteSettingsSessionKey = RemoteSettingsSessionKey(project?.rdProjectId)
  /**
   * Looked up through the session protocol on each access rather than stored.
   */
  private val model: RemoteSettingsModel get() = session.protocol.remoteSettingsModel
  /**
   * True while a refresh is queued but not yet started, which lets requestRefresh drop duplicate
   * calls made before the queued refresh runs.
   */
  private val isRefreshRequested = AtomicBoolean(false)
  /**
   * Keyed by identity, so equal but distinct configurable instances get separate components;
   * filled lazily by getComponent and emptied by disposeComponents.
   */
  private val initializedConfigurables = IdentityHashMap<Configurable, JComponent>()

  /**
   * Returns the cached component, or builds one through ConfigurableCardPanel and caches it when
   * createIfNeeded is true; with createIfNeeded false a missing entry gives null.
   */
  private fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    val existedComponent = initializedConfigurables[configurable]
    if (existedComponent != null || !createIfNeeded) return existedComponent

    val newComponent = ConfigurableCardPanel.createConfigurableComponent(configurable)
    initializedConfigurables[configurable] = newComponent
    return newComponent
  }

  /**
   * Calls disposeUIResources on every configurable that has a cached component, then clears the
   * cache so the next getComponent builds new components.
   */
  private fun disposeComponents() {
    initializedConfigurables.keys.forEach {
      it.disposeUIResources()
    }
    initializedConfigurables.clear()
  }

  /**
   * The first refresh runs on the EDT before the plugin subscription exists, so the initial
   * session is published before any plugin event can queue another refresh; the subscription ends
   * with a disposable nested in lifetime.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    withContext(Dispatchers.EDT) {
      refreshRemoteSettingsModel()
    }
    ApplicationManager.getApplication().messageBus
      .connect(lifetime.createNestedDisposable())
      .subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
        // Loading or unloading a plugin can change the set of configurables, so both events go
        // through the coalescing requestRefresh.
        override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
          requestRefresh()
        }

        override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
          requestRefresh()
        }
      })
  }

  /**
   * Can be called from any thread and keeps at most one refresh pending. Example: with three calls
   * before the EDT job starts, the first flips false to true and launches, while the other two see
   * true and return, so only one refresh runs.
   */
  fun requestRefresh() {
    val isAccepted = isRefreshRequested.compareAndSet(false, true)
    if (!isAccepted) return

    lifetime.coroutineScope.launch(Dispatchers.EDT) {
      // The flag is cleared before refreshing, so a request that arrives while
      // refreshRemoteSettingsModel runs queues another pass instead of being dropped.
      isRefreshRequested.set(false)

      refreshRemoteSettingsModel()
    }
  }

  /**
   * Chooses by the state of this key's slot: a missing session or one that can be disposed is
   * replaced by a new session; an active one is marked plannedToDispose and watched until it
   * allows disposal; one already planned is left alone, because its watcher will request the
   * refresh.
   */
  private suspend fun refreshRemoteSettingsModel() {
    val salt = 133120914821496L.toInt()
    val prevSession = model.remoteSettingsSessions[key]

    if (prevSession == null) {
      LOG.trace(decodeString(-1596512923, 1596505204, salt))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    if (prevSession.canBeDisposed.value) {
      LOG.trace(decodeString(-1596512926, 1596491886, salt))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    if (!prevSession.plannedToDispose.value) {
      LOG.trace(decodeString(-1596512925, -1596495907, salt))
      prevSession.plannedToDispose.set(true)

      // The handler stays attached for the host lifetime and calls requestRefresh whenever
      // canBeDisposed reports true; the next refresh then takes the replace branch above.
      prevSession.canBeDisposed.advise(lifetime) { canDispose ->
        LOG.trace(decodeString(-237840549, -237831266, 61546643514198L.toInt()) + canDispose)
        if (canDispose) {
          LOG.trace(decodeString(-237840548, -237835162, 61546643514198L.toInt()))
          requestRefresh()
        }
      }
      return
    }

    // Disposal is already planned, so nothing happens until canBeDisposed fires.
    LOG.trace(decodeString(-1596512928, -1596491449, salt))
  }

  /**
   * Runs on Dispatchers.Default. A session that is not the controller gets an empty session and
   * none of the wiring below.
   */
  private suspend fun createNewSession(): RemoteSettingsSession =
    withContext(Dispatchers.Default) {
      if (!session.isController) return@withContext RemoteSettingsSession(emptyList())
      val configurablesStorage = BackendConfigurablesStorage(project)
      val result = RemoteSettingsSession(configurablesStorage.configurablesInfos)
      // Configurables the client opened or selected; only these are checked for changes on apply.
      // LinkedHashSet keeps insertion order and drops repeats.
      val probablyChangedConfigurables = LinkedHashSet<UnnamedConfigurable>()
      // One unnamed group over all configurables from storage, shared by the Settings instance and
      // the spotlights manager.
      val group = object : ConfigurableGroup {
        override fun getDisplayName(): String = ""

        override fun getConfigurables(): Array<Configurable> =
          configurablesStorage.allConfigurables.toTypedArray()
      }

      val groups = listOf(group)
      // Settings object given to configurables through the data context: selecting a configurable
      // marks it as possibly changed, makes sure its component exists and resolves at once.
      val mySettings = object : Settings(groups) {
        override fun selectImpl(configurable: Configurable?): Promise<in Any> {
          if (configurable != null) {
            probablyChangedConfigurables.add(configurable)
            this@BackendRemoteSettingsHost.getComponent(configurable, true)
          }
          return resolvedPromise()
        }
      }

      // This panel only serves as a data context source, answering Settings.KEY with mySettings
      // and nothing else.
      val dataContextPanel = JPanel()
      // bracketIfAlive registers the provider only while lifetime is alive and removes it when the
      // lifetime ends.
      lifetime.bracketIfAlive({
        DataManager.registerDataProvider(dataContextPanel) { if (Settings.KEY.`is`(it)) mySettings else null }
      }, {
        DataManager.removeDataProvider(dataContextPanel)
      })

      // Shared end-of-dialog step: forget the tracked configurables and dispose every cached
      // component, so the next dialog works with newly created components.
      fun cleanupOnDialogClose() {
        probablyChangedConfigurables.clear()
        disposeComponents()
      }

      // Changes are checked and applied before cleanup, because cleanup clears the tracked set and
      // disposes the UI.
      result.apply.advise(lifetime) {
        applyChangesIfNeed(probablyChangedConfigurables)
        cleanupOnDialogClose()
      }

      result.cancel.advise(lifetime) {
        cleanupOnDialogClose()
      }

      val spotlightsManager = BackendSpotlightsManager(project, listOf(group), result, lifetime, lifetime.coroutineScope)

      // Runs for each configurable model the client adds, with a lifetime that ends when the entry
      // is removed; an unknown id gets an error label instead of wiring.
      result.configurablesModels.view(lifetime) { configurableModelLifetime: Lifetime, configurableId: String, configurableModel: ConfigurableModel ->
        val configurable = configurablesStorage.getConfigurable(configurableId)
        if (configurable == null) {
          showConfigurableNotFoundError(configurableId, configurableModel, configurableModelLifetime)
          return@view
        }
        probablyChangedConfigurables.add(configurable)
        initConfigurableModel(configurableModel, configurable, configurableModelLifetime, spotlightsManager, dataContextPanel)
      }

      LOG.trace(SessionStrings.decodeString(716193020, 716208063, 39209472654665L.toInt()))

      return@withContext result
    }

  /**
   * Connects one client-side configurable model to its backend configurable: apply, reset and the
   * change check run under the local client id, and content and top components are rebuilt for
   * each holder the client provides.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent
  ) {
    // The component is created up front under the local client id, so later content views reuse
    // this cached instance.
    val configurableComponent: JComponent? = ClientId.withExplicitClientId(ClientId.localId) {
      getComponent(configurable, true)
    }

    // A ConfigurationException is logged and shown in an error dialog; other exceptions are not
    // caught here.
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }

    configurableModel.reset.advise(configurableModelLifetime) {
      ClientId.withExplicitClientId(ClientId.localId) {
        configurable.reset()
      }
    }

    // The client sends checkIsModified, and the answer goes back through the isModified property.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      val isModified = ClientId.withExplicitClientId(ClientId.localId) {
        configurable.isModified
      }
      configurableModel.isModified.set(isModified)
    }

    // A new view is built each time the client sets a non-null content holder, scoped to that
    // holder's lifetime.
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { lt: Lifetime, contentHolder: ConfigurableComponent ->
      createComponent(contentHolder, configurable, configurableComponent, lt, spotlightsManager, dataContextPanel)
    }

    // Only when asTopComponentProvider returns a provider does the model get a top component view.
    configurable.asTopComponentProvider()?.let { topComponentProvider ->
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { lt, topComponentModel ->
        createComponent(topComponentModel, topComponentProvider, lt)
      }
    }
  }

  /**
   * Without a Swing component the client receives empty content. Otherwise spotlight painting is
   * installed, the component is wrapped in a direct transfer component that uses dataContextPanel
   * as its context, and the wrapper is published as the holder's content.
   */
  private fun createComponent(contentHolder: ConfigurableComponent, configurable: Configurable, configurableComponent: JComponent?, lifetime: Lifetime, spotlightsManager: BackendSpotlightsManager, dataContextPanel: JComponent) {
    if (configurableComponent == null) {
      contentHolder.content.set(EmptyConfigurableComponentContent())
      return
    }

    spotlightsManager.installSpotlightPainter(configurableComponent, configurable, lifetime)

    val transferComponent = createDirectTransferComponent(
      lifetime,
      session,
      configurableComponent,
      contextComponent = dataContextPanel
    )

    // Marks the dialog hosting the component as a settings host window
    val window = SwingUtilities.getWindowAncestor(configurableComponent)
    (window as? JDialog)?.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)

    contentHolder.content.set(BeControlConfigurableComponentContent(transferComponent))
  }

  /**
   * Gives the client a new controller model and sends the provider's center component. The
   * controller handed to the provider ignores all of its callbacks, so requests to set a left
   * component, show a project or set a project have no effect here.
   */
  private fun createComponent(contentHolder: TopComponentModel, topComponentProvider: Configurable.TopComponentProvider, lifetime: Lifetime) {
    val langSettingsComponentController: TopComponentControllerModel = TopComponentControllerModel()
    contentHolder.topComponentControllerModel.set(langSettingsComponentController)

    val componentController = object : Configurable.TopComponentController {
      override fun setLeftComponent(component: Component?) {}

      override fun showProject(hasProject: Boolean) {}

      override fun setProject(project: Project) {}
    }

    val centerComponent: Component = topComponentProvider.getCenterComponent(componentController)

    val bindComponent = createDirectTransferComponent(lifetime, session, centerComponent)
    contentHolder.topComponent.set(bindComponent)
  }

  /**
   * Logs the missing id as an error and, for each non-null content holder the client sets while
   * lifetime lasts, shows the message as a label.
   */
  private fun showConfigurableNotFoundError(
    configurableId: String,
    configurableModel: ConfigurableModel,
    lifetime: Lifetime,
  ) {
    val msg = SplitBackendBundle.message(decodeString(-1569148765, 1569158451, 110787112240309L.toInt()), configurableId)
    LOG.error(msg)
    configurableModel.contentComponent.advise(lifetime) { contentComponentModel ->
      if (contentComponentModel != null) {
        contentComponentModel.content.set(BeControlConfigurableComponentContent(label(msg)))
      }
    }
  }

  /**
   * Works in two timed passes. The first keeps the tracked configurables that report changes,
   * counting any exception as a failed check and treating it as unchanged. The second applies each
   * one, shows a ConfigurationException to the user and counts every other failure. A summary of
   * both passes is logged afterwards.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: Set<UnnamedConfigurable>) {
    val salt = 116398599778149L.toInt()
    val startTime = System.currentTimeMillis()
    var failedChecks = 0
    var failedApplies = 0
    val changedConfigurables = probablyChangedConfigurables
      .filter {
        try {
          ClientId.withExplicitClientId(ClientId.localId) {
            it.isModified
          }
        }
        catch (e: Throwable) {
          failedChecks++
          LOG.error(e)
          false
        }
      }
    // Check time is measured from start, and apply time is the total minus check time. Example:
    // start at 1000, checks done at 1040, applies done at 1500 gives 40 ms for checks and 460 ms
    // for applies.
    val changedConfigurablesElapsed = System.currentTimeMillis() - startTime

    changedConfigurables.forEach { configurable ->
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        // A ConfigurationException is reported to the user and is not counted in failedApplies.
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
      catch (e: Throwable) {
        failedApplies++
        LOG.error(e)
      }
    }

    val applyChangesElapsed = System.currentTimeMillis() - startTime - changedConfigurablesElapsed

    val message = decodeString(691084145, -691107983, salt) + changedConfigurablesElapsed +
                  decodeString(691084144, -691083893, salt) + applyChangesElapsed +
                  decodeString(691084151, -691108458, salt) + probablyChangedConfigurables.size +
                  decodeString(691084150, -691109694, salt) + changedConfigurables.size +
                  decodeString(691084149, -691088680, salt) + failedChecks +
                  decodeString(691084148, -691094418, salt) + failedApplies

    // If either pass is slow (over 100 ms for checks or over 1000 ms for applies) the summary is
    // logged as a warning, otherwise only traced. Example: 40 ms and 460 ms stays at trace level.
    if (changedConfigurablesElapsed > 100L || applyChangesElapsed > 1000L) {
      LOG.warn(decodeString(691084139, 691089217, salt) + message)
    }
    else {
      LOG.trace(message)
    }
  }

  /**
   * Builds HTML with a heading line, which names the configurable when it is a Configurable,
   * followed by the exception's HTML text. The dialog uses the project from prepareProject if that
   * is non-null, otherwise the first project session's project, which may still be null.
   */
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    val salt = 69460860427391L.toInt()
    val textBuilder = HtmlBuilder()
    val project =
      if (configurable is Configurable) {
        textBuilder.append(SplitBackendBundle.message(decodeString(-1645647760, 1645648550, salt), configurable.displayName)).br()
        SettingsTreeView.prepareProject(null, configurable)
      }
      else {
        textBuilder.append(SplitBackendBundle.message(decodeString(-1645647757, 1645656424, salt))).br()
        null
      } ?: session.projectSessions.firstOrNull()?.project
    textBuilder.append(e.messageHtml)
    Messages.showMessageDialog(project, textBuilder.wrapWith(HtmlChunk.html()).toString(), e.title, Messages.getErrorIcon())
  }

  // Encoded strings used while creating a new session, loaded on first use
  private object SessionStrings {
    /**
     * Lookup table indexed by the low byte of an encoded string's first char, giving the key shift
     * for that string.
     */
    private val STRING_SHIFTS = intArrayOf(
      242, 37, 135, 0, 20, 155, 24, 234, 153, 154,
      205, 192, 225, 76, 81, 125, 31, 143, 146, 213,
      115, 127, 237, 226, 124, 48, 239, 53, 85, 151,
      92, 44, 216, 98, 180, 228, 116, 230, 179, 69,
      25, 93, 212, 30, 118, 238, 109, 108, 36, 243,
      111, 255, 75, 165, 3, 191, 87, 79, 173, 89,
      220, 43, 138, 156, 55, 29, 250, 90, 21, 204,
      126, 158, 14, 59, 217, 17, 7, 11, 219, 70,
      2, 40, 206, 150, 82, 121, 113, 10, 68, 181,
      28, 247, 169, 232, 94, 175, 128, 203, 130, 236,
      200, 114, 172, 62, 123, 147, 80, 186, 58, 104,
      131, 95, 6, 72, 207, 157, 32, 195, 34, 244,
      91, 229, 117, 9, 171, 249, 218, 196, 54, 106,
      86, 182, 8, 166, 168, 208, 164, 57, 13, 252,
      139, 84, 51, 140, 187, 129, 188, 64, 27, 66,
      190, 105, 235, 107, 199, 174, 160, 35, 183, 194,
      52, 178, 46, 223, 19, 189, 251, 233, 254, 120,
      103, 61, 211, 201, 133, 122, 167, 60, 177, 41,
      161, 96, 65, 163, 101, 210, 33, 77, 184, 73,
      231, 144, 202, 12, 83, 26, 42, 245, 141, 152,
      159, 39, 241, 248, 50, 15, 142, 149, 102, 214,
      99, 71, 47, 100, 148, 16, 222, 49, 56, 246,
      198, 97, 23, 136, 134, 22, 162, 63, 78, 209,
      193, 74, 5, 253, 224, 38, 67, 18, 170, 88,
      1, 221, 119, 137, 112, 132, 4, 197, 240, 185,
      176, 110, 227, 215, 45, 145
    )

    /**
     * Unpacked once, when the object is first used; decodedStrings then caches each decoded text
     * by slot.
     */
    private val encodedStrings: Array<String?> =
      unpackStrings(arrayOf(""), intArrayOf(29), intArrayOf(38), intArrayOf(114, 90, 67, 7, 36, 90, 52), 2)

    private val decodedStrings = arrayOfNulls<String>(2)

    /**
     * Uses its own slot mask and tables, so selectors here index this object's strings and not the
     * companion's.
     */
    fun decodeString(selector: Int, seed: Int, salt: Int): String =
      decodePackedString(selector, seed, salt, 0x41b5, STRING_SHIFTS, encodedStrings, decodedStrings)
  }

  companion object {
    private val STRING_SHIFTS = intArrayOf(
      190, 23, 221, 50, 201, 167, 153, 44, 211, 166,
      176, 16, 5, 193, 124, 129, 253, 65, 203, 22,
      186, 59, 198, 150, 6, 224, 209, 226, 168, 27,
      130, 99, 75, 216, 86, 46, 31, 163, 34, 195,
      233, 243, 115, 94, 154, 4, 78, 160, 35, 142,
      55, 92, 140, 37, 138, 84, 87, 133, 159, 241,
      36, 32, 52, 9, 248, 213, 187, 12, 238, 189,
      148, 196, 131, 64, 157, 110, 43, 67, 207, 156,
      185, 17, 18, 237, 244, 112, 228, 191, 182, 95,
      137, 155, 21, 40, 90, 79, 127, 72, 20, 122,
      227, 38, 7, 74, 219, 57, 11, 19, 69, 171,
      175, 3, 77, 239, 82, 210, 161, 48, 51, 61,
      121, 245, 68, 232, 149, 151, 116, 0, 66, 240,
      188, 202, 53, 169, 45, 217, 49, 235, 254, 56,
      30, 231, 218, 62, 39, 76, 206, 10, 204, 91,
      158, 177, 107, 252, 184, 88, 146, 117, 192, 152,
      170, 28, 249, 212, 70, 97, 14, 214, 164, 222,
      139, 24, 208, 165, 242, 54, 145, 194, 236, 134,
      93, 103, 200, 83, 143, 246, 250, 113, 181, 80,
      85, 162, 123, 147, 104, 120, 1, 2, 111, 26,
      144, 100, 89, 234, 58, 132, 199, 183, 8, 114,
      251, 230, 179, 173, 106, 98, 25, 136, 15, 180,
      141, 178, 71, 205, 29, 135, 229, 215, 42, 105,
      223, 60, 255, 197, 172, 96, 47, 119, 174, 125,
      81, 126, 225, 63, 109, 128, 41, 33, 118, 101,
      102, 220, 247, 13, 108, 73
    )

    private val encodedStrings: Array<String?> =
      unpackStrings(arrayOf("", ""), intArrayOf(8, 11), intArrayOf(61, 18), intArrayOf(108, 26, 42, 78, 120, 99, 106), 29)

    private val decodedStrings = arrayOfNulls<String>(29)

    /**
     * Client property key set on the root pane of a dialog that hosts a transferred settings
     * component. It must stay below encodedStrings and decodedStrings, because companion
     * properties initialise in order and decodeString reads both.
     */
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create(decodeString(684403963, 684405210, 121028567832831L.toInt()))

    private val LOG = logger<BackendRemoteSettingsHost>()

    private fun decodeString(selector: Int, seed: Int, salt: Int): String =
      decodePackedString(selector, seed, salt, 0x341e, STRING_SHIFTS, encodedStrings, decodedStrings)
  }
}

/**
 * Splits each source into chunks (every following chunk is prefixed by its length char)
 * and unmasks every chunk with the source mask and the position masks.
 */
private fun unpackStrings(
  sources: Array<String>,
  firstChunkLengths: IntArray,
  sourceMasks: IntArray,
  positionMasks: IntArray,
  count: Int,
): Array<String?> {
  // Results are filled in source order, so count must cover every chunk of every source, or
  // resultIndex runs past the array.
  val result = arrayOfNulls<String>(count)
  var resultIndex = 0
  for (sourceIndex in sources.indices) {
    val source = sources[sourceIndex]
    var chunkLength = firstChunkLengths[sourceIndex]
    // index starts at -1 and is increased before each chunk, so the first chunk starts at 0 and
    // later chunks skip their length char.
    var index = -1
    while (true) {
      index++
      val chars = source.substring(index, index + chunkLength).toCharArray()
      var position = 0
      do {
        // Each char is XORed with the source mask combined with a position mask that repeats; for
        // example, with seven position masks, position 9 uses mask index 2.
        chars[position] = (chars[position].code xor (sourceMasks[sourceIndex] xor positionMasks[position % positionMasks.size])).toChar()
        position++
      } while (position < chars.size)
      result[resultIndex++] = String(chars).intern()
      index += chunkLength
      if (index >= source.length) break
      // The char right after a chunk gives the next chunk's length as its code.
      chunkLength = source[index].code
    }
  }
  return result
}

/**
 * Decodes the string selected by [selector] and [salt], caching the result in [decoded].
 */
private fun decodePackedString(
  selector: Int,
  seed: Int,
  salt: Int,
  slotMask: Int,
  shifts: IntArray,
  encoded: Array<String?>,
  decoded: Array<String?>,
): String {
  // The slot is selector xor salt xor slotMask, limited to 16 bits; a cached result is returned
  // without decoding again. The slot has to be a valid index with a non-null encoded entry, or the
  // lookup throws.
  val slot = (selector xor salt xor slotMask) and 0xffff
  decoded[slot]?.let { return it }
  val chars = encoded[slot]!!.toCharArray()
  // The key shift is the table entry chosen by the low byte of the first encoded char.
  val shift = shifts[chars[0].code and 0xff]
  val mixed = seed xor salt
  // The two starting keys come from the low byte and the next byte of seed xor salt, each reduced
  // by shift and wrapped into 0..255; for example, byte 10 with shift 20 gives -10, which wraps to
  // 246.
  var evenKey = (mixed and 0xff) - shift
  if (evenKey < 0) evenKey += 256
  var oddKey = ((mixed and 0xffff) ushr 8) - shift
  if (oddKey < 0) oddKey += 256
  // Even and odd positions use separate running keys. After each char its key is rotated right by
  // 3 within 8 bits and XORed with the decoded char, so every output depends on the earlier chars
  // of the same parity.
  for (position in chars.indices) {
    if (position % 2 == 0) {
      chars[position] = (chars[position].code xor evenKey).toChar()
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
    }
    else {
      chars[position] = (chars[position].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
    }
  }
  val result = String(chars).intern()
  // Stored by slot so later calls with the same slot return the cached text.
  decoded[slot] = result
  return result
}
