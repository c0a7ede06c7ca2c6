package com.jetbrains.rdserver.example

fun exampleToolWindowAndSettingsSteps(host: ExampleHost) {
}
