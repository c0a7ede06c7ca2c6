package com.jetbrains.rdserver.example

fun exampleConverterSteps(host: ExampleHost) {
}
