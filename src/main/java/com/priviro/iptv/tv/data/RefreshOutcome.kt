package com.priviro.iptv.tv.data

/**
 * Resultado tipado de renovar uma lista:
 * - [notModified] = a lista não foi modificada.
 * - [changed] = conteúdo novo; [added]/[updated]/[deleted] contam os itens e [itemCount] é o total.
 * [items] traz os itens da renovação (pode ser null).
 */
data class RefreshOutcome(
  val items: List<CatalogItem>?,
  val changed: Boolean,
  val notModified: Boolean = false,
  val added: Int = 0,
  val updated: Int = 0,
  val deleted: Int = 0,
  val itemCount: Int = 0,
)
