// Stand-in for the protocol's Lux model of a locally bound component shown as a Be control.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl

class LxLocalBeControl(val control: BeControl)
