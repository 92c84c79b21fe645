/*
 * Wraps NavController.navigate with a check that the current destination has the action or that
 * the graph holds the id; when neither holds, the call does nothing.
 */
package com.evvalor.skipsdk_ui.helpers

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.fragment.NavHostFragment

/**
 * Navigation that happens only when the current destination knows the action (its own or a global
 * one of its graphs) or the graph holds the destination id. A second tap while a navigation is
 * already done, or a tap from a screen that has left, is then a no-op instead of a crash.
 */
@JvmName("navigateSafeFrom")
fun Fragment.navigateSafe(directions: NavDirections) = navigateSafe(this, directions)

/**
 * Both extensions take the JVM name navigateSafeFrom, because as statics they would clash with the
 * plain navigateSafe functions that take the same parameters.
 */
@JvmName("navigateSafeFrom")
fun Fragment.navigateSafe(@IdRes resId: Int, args: Bundle?) = navigateSafe(this, resId, args)

fun navigateSafe(fragment: Fragment, directions: NavDirections) {
    val navController = NavHostFragment.findNavController(fragment)
    if (navController.canNavigate(directions.actionId)) navController.navigate(directions)
}

fun navigateSafe(fragment: Fragment, @IdRes resId: Int, args: Bundle?) {
    val navController = NavHostFragment.findNavController(fragment)
    if (navController.canNavigate(resId)) navController.navigate(resId, args)
}

private fun NavController.canNavigate(@IdRes id: Int): Boolean {
    // With no current destination, as before a graph is set, nothing is navigated.
    val current = currentDestination ?: return false
    return current.getAction(id) != null || graph.findNode(id) != null
}
