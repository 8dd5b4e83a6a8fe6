package eu.velvevo.kdo.doer

/** Un do est consommé par un [DoSite]. Il agit nottamment sur un matériel représenté par une page-do. */
public interface IDoer
