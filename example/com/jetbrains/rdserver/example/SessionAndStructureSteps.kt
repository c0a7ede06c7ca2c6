package com.jetbrains.rdserver.example

fun exampleSessionAndStructureSteps(host: ExampleHost) {
}
