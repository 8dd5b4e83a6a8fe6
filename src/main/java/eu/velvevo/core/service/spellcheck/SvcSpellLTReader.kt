package eu.velvevo.core.service.spellcheck

import eu.velvevo.core.dialog.ReaderParamsBase

/** The params reader of the spell-check service: cdaction and param only. */
val svcSpellLTReader = object : ReaderParamsBase() {}
