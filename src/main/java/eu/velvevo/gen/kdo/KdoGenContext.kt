package eu.velvevo.gen.kdo

import eu.velvevo.commons.user.IUser
import eu.velvevo.core.dialog.IContext
import eu.velvevo.core.universe.IUniverse
import eu.velvevo.kdo.material.IMaterial

/**
 * The context of a KDO generation: the material to start from and the class loader of the model's
 * doers, within the context of the caller.
 */
class KdoGenContext(val parent: IContext?, val material: IMaterial, val classLoader: ClassLoader) : IContext {

  override fun getUniverse(): IUniverse? = parent?.universe

  override fun getContextUser(): IUser? = parent?.contextUser
}
