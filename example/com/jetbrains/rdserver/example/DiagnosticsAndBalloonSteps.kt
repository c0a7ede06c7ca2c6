package com.jetbrains.rdserver.example

fun exampleDiagnosticsAndBalloonSteps(host: ExampleHost) {
}
