/*
 * Contract for code that changes a source stream given its URI and workspace; config ignores XML
 * attributes unless overridden.
 */
package com.velvevo.m.bdp.module.mut

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.bdp.module.save.StreamHandler

import org.xml.sax.Attributes

interface IMutatorKt {
    fun mutate(srcUri: String, stream: StreamHandler, mutator: KtMutator, wsp: IHWorkspace)

    /** Configuration à partir des attributs XML */
    fun config(atts: Attributes) {
    }
}
