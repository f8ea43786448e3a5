// Stand-in for Expo's module runtime (expo-modules-core): the module definition DSL. It keeps the
// module's name, events, lifecycle blocks and each function by name, so that the host can call
// them as JavaScript would: arguments in order, already converted to the types that they declare.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  val eventNames: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
) {
  /** Calls a Function and returns its result. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

  /** Calls an AsyncFunction; what it returns, or resolves itself, reaches [promise]. */
  fun callAsync(name: String, promise: Promise, vararg args: Any?) =
    asyncFunctions.getValue(name)(args.toList(), promise)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  @PublishedApi internal val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  /** Not generic, so that a lambda with no parameters picks this overload. */
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

  fun <P0, R> Function(name: String, body: (P0) -> R) { functions[name] = { body(it[0] as P0) } }

  fun <P0, P1, P2, P3, R> Function(name: String, body: (P0, P1, P2, P3) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { _, promise -> promise.resolve(body().takeUnless { it == Unit }) }
  }

  /** An argument of type Promise is the caller's promise, which the body resolves itself. */
  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) {
    asyncFunctions[name] = { args, promise ->
      if (P0::class == Promise::class) body(promise as P0)
      else promise.resolve(body(args[0] as P0).takeUnless { it == Unit })
    }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions, asyncFunctions)
}
