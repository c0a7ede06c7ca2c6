package com.jetbrains.rdserver.example

fun exampleConnectionAndBrowserSteps(host: ExampleHost) {
}
