/*
 * Writes a binary material's source node tree as a page, either whole or narrowed to one sub-node
 * named by a FolderEndPath stored in the page props. pageFromRef turns a reference string into
 * such a page and stores the end path on it. doPage and pageExtension then read that path back.
 */
package eu.velvevo.kdo.doer.binaries

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.relocate.SrcFeatureRelocate

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.organizers.DoSingleton
import eu.velvevo.kdo.util.DoProps

open class DoerFolder<M : IBinary> : DoSingleton(), IDoerPage<M> {
    override fun doPage(sitePage: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
        val src = rootSrc(sitePage, c)
        // No FolderEndPath prop means the whole root node is written.
        val endPath = (sitePage.props?.get(FolderEndPath::class.java))?.endPath
        if (endPath == null) out.fromSrc(src)
        else {
            // A node whose srcUri is empty is searched directly; any other is first relocated as a
            // root, so endPath is looked up from this node.
            out.fromSrc(
                    (if (src.srcUri == "") src else SrcFeatureRelocate.relocateAsRoot(src))
                            .findNodeByUri(endPath))
        }
    }

    protected open fun rootSrc(page: IDoSitePage<M>, c: DoCtx): ISrcNode = page.material.root.srcNode

    /**
     * The page extension is the end path itself when one is set, otherwise "/", so the page
     * address ends in the sub-path or a folder slash.
     */
    override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String =
            (props?.get(FolderEndPath::class.java))?.endPath ?: "/"

    override fun pageFolderHint(m: M, props: DoProps?, c: DoCtx): String = "res"

    override fun pageFromRef(ref: String, queryString: String?, endPath: String?, c: DoCtx): IDoSitePage<*>? {
        // ref is "<doerId>~<material class name>~<material global id>"
        val datas = ref.split('~')
        // For example, "a~com.x.Img~42" gives doer id "a", class name "com.x.Img" and global id
        // "42". An unknown doer, an unresolved id or a class mismatch each return null instead of
        // a page.
        val doerPg = c.doer(datas[0]) as IDoerPage<IMaterial>? ?: return null
        val m = c.resolveMaterialGlobalId(datas[2]) ?: return null
        // Compares the exact runtime class name, so a subclass of the named class does not match.
        if (m.javaClass.name != datas[1]) return null
        // The end path is wrapped in FolderEndPath so doPage and pageExtension can read it later.
        return registerPage(
                c.siteMgr.addPage(m,
                        doerPg, this,
                        if (endPath == null) null
                        else DoProps().apply { set(FolderEndPath::class.java, FolderEndPath(endPath)) }))
    }
}
