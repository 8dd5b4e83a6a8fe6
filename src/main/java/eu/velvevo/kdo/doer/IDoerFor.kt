package eu.velvevo.kdo.doer

import eu.velvevo.kdo.material.IMaterial

/** Pour typé un do pour un type de matériel */
interface IDoerFor<in M : IMaterial>: IDoer
