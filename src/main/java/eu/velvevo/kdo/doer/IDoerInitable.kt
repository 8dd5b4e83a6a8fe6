package eu.velvevo.kdo.doer

/** Mixin ajouté au [IDoer] pour permettre sont initialisation */
public interface IDoerInitable : IDoer {

  /**
   * No default body: each implementing doer supplies its own initialisation.
   */
  fun initDoer (c: DoCtx)

}
