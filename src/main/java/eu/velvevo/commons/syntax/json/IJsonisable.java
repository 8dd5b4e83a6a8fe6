package eu.velvevo.commons.syntax.json;

/** An object that writes itself as JSON. */
public interface IJsonisable {
  void writeJson(IJsonSerializer pSerializer) throws Exception;
}
