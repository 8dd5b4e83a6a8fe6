package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.util.lang.ClassLoading;

import java.lang.reflect.Method;

import org.xml.sax.Attributes;

/**
 * Builds a bean from an element: its <code>class</code> attribute names a class with a no-argument
 * constructor, and each other attribute, in document order, is given to the one-String-argument
 * setter of that name (<code>xpath="…"</code> → <code>setXpath</code>), when the class has one.
 * <pre>&lt;inlineCustom tag="x" class="a.b.C" role="r" xpath="…"/&gt;</pre>
 * Child elements are skipped.
 */
public class BeanLoader extends FragmentSaxHandlerBase {
  protected Object fContext;
  protected Object fLoadedObject;

  /** The context of the loading (the configuration being read), kept for the beans. */
  public Object getContext() {
    return fContext;
  }

  public void setContext(Object pContext) {
    fContext = pContext;
  }

  /** The bean, built when the element starts. */
  public Object getLoadedObject() {
    return fLoadedObject;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) return false;
    Class<?> vClass = ClassLoading.forName(pAttributes.getValue("class"));
    Object vBean = vClass.getDeclaredConstructor().newInstance();
    for (int i = 0; i < pAttributes.getLength(); i++) {
      String vName = pAttributes.getLocalName(i);
      if (vName == null || vName.isEmpty()) vName = pAttributes.getQName(i);
      if ("class".equals(vName) || vName.isEmpty()) continue;
      String vSetter = "set" + Character.toUpperCase(vName.charAt(0)) + vName.substring(1);
      Method vMethod;
      try {
        vMethod = vClass.getMethod(vSetter, String.class);
      } catch (NoSuchMethodException e) {
        continue;
      }
      vMethod.invoke(vBean, pAttributes.getValue(i));
    }
    fLoadedObject = vBean;
    return true;
  }
}
