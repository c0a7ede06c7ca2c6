// Stand-in for the protocol's remote-settings models (generated style): the frontend's settings dialog sessions and pages.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class RemoteSettingsModel {
  val remoteSettingsSessions: IMutableViewableMap<RemoteSettingsSessionKey, RemoteSettingsSession> = ViewableMap()
}

val IProtocol.remoteSettingsModel: RemoteSettingsModel get() = getOrCreateExtension(RemoteSettingsModel::class) { RemoteSettingsModel() }

data class RemoteSettingsSessionKey(val projectId: RdProjectId?)

data class ConfigurableInfo(val id: String, val displayName: String, val parentId: String?)

class RemoteSettingsSession(val configurablesInfos: List<ConfigurableInfo>) {
  val canBeDisposed: IProperty<Boolean> = Property(true)
  val plannedToDispose: IProperty<Boolean> = Property(false)
  val apply: ISignal<Unit> = Signal()
  val cancel: ISignal<Unit> = Signal()
  val configurablesModels: IMutableViewableMap<String, ConfigurableModel> = ViewableMap()
  val searchFilter: IProperty<String> = Property("")
  /** The search hits in each shown page, by page id. */
  val spotlights: IMutableViewableMap<String, List<String>> = ViewableMap()
}

class ConfigurableModel {
  val apply: ISignal<Unit> = Signal()
  val reset: ISignal<Unit> = Signal()
  val checkIsModified: ISignal<Unit> = Signal()
  val isModified: IProperty<Boolean> = Property(false)
  val contentComponent: IProperty<ConfigurableComponent?> = Property(null)
  val topComponentModel: IProperty<TopComponentModel?> = Property(null)
}

class ConfigurableComponent {
  val content: IProperty<ConfigurableComponentContent?> = Property(null)
}

abstract class ConfigurableComponentContent

class EmptyConfigurableComponentContent : ConfigurableComponentContent()

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()

class TopComponentModel {
  val topComponentControllerModel: IProperty<TopComponentControllerModel?> = Property(null)
  val topComponent: IProperty<BeControl?> = Property(null)
}

class TopComponentControllerModel
