// Stand-in for Expo's module runtime (expo-modules-core), which builds only inside an Expo app:
// the promise that an AsyncFunction answers JavaScript through.
package expo.modules.kotlin

fun interface Promise {
  fun resolve(value: Any?)
}
