package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import javax.swing.JComponent

fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  TODO("Swing components become Be models: toBeModel, the new-item popup, the component helpers")

fun toBeModel(component: JComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  component.toBeModel(trackOptions, lifetime)
