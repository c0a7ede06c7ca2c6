// Stand-in for the host platform's unique name generator: a name already given gets the first free number appended.
package com.intellij.util.text

class UniqueNameGenerator(existingNames: Collection<String>) {
  private val names = HashSet(existingNames)

  fun generateUniqueName(name: String): String {
    val unique = if (name !in names) name else generateSequence(2) { it + 1 }.map { "${name}_$it" }.first { it !in names }
    names.add(unique)
    return unique
  }
}
