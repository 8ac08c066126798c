/*
 * Pairs a changeable icon id with a fixed item name; as a plain class, equality is by reference.
 */
package ru.altavan.app.data.api.model

class NavMenuData(var iconId: Int, val itemName: String)
