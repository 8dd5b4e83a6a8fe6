package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Loads a bean from an element: the attribute <code>class</code> names its class (built with its
 * no-arg constructor, from the context class loader when one is set), every other attribute sets
 * the bean property of that name (a setter <code>setName(String|int|boolean)</code>, else a public
 * field), and so does each child element <code>&lt;property name="…" value="…"/&gt;</code>.
 */
public class BeanLoader extends FragmentSaxHandlerBase {
  protected Object fContext;
  protected Object fLoadedObject;

  /** A ClassLoader to load the bean classes from, or anything else for the default one. */
  public Object getContext() {
    return fContext;
  }

  public void setContext(Object pContext) {
    fContext = pContext;
  }

  public Object getLoadedObject() {
    return fLoadedObject;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vClass = pAttributes.getValue("class");
      ClassLoader vLoader = fContext instanceof ClassLoader ? (ClassLoader) fContext : Thread.currentThread().getContextClassLoader();
      fLoadedObject = Class.forName(vClass, true, vLoader != null ? vLoader : BeanLoader.class.getClassLoader()).getConstructor().newInstance();
      for (int i = 0; i < pAttributes.getLength(); i++) {
        String vName = pAttributes.getLocalName(i);
        if (vName.isEmpty()) vName = pAttributes.getQName(i);
        if (!"class".equals(vName)) setProperty(fLoadedObject, vName, pAttributes.getValue(i));
      }
      return true;
    }
    if ("property".equals(pLocalName) && fDepth == 2) {
      setProperty(fLoadedObject, pAttributes.getValue("name"), pAttributes.getValue("value"));
      return true;
    }
    return false;
  }

  /** Sets a property of a bean from its text value. */
  public static void setProperty(Object pBean, String pName, String pValue) throws Exception {
    String vSetter = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    for (Method vMethod : pBean.getClass().getMethods()) {
      if (vMethod.getName().equals(vSetter) && vMethod.getParameterCount() == 1) {
        vMethod.invoke(pBean, convert(vMethod.getParameterTypes()[0], pValue));
        return;
      }
    }
    Field vField = pBean.getClass().getField(pName);
    if (Modifier.isStatic(vField.getModifiers())) throw new NoSuchFieldException(pName);
    vField.set(pBean, convert(vField.getType(), pValue));
  }

  protected static Object convert(Class<?> pType, String pValue) {
    if (pType == int.class || pType == Integer.class) return Integer.valueOf(pValue);
    if (pType == long.class || pType == Long.class) return Long.valueOf(pValue);
    if (pType == boolean.class || pType == Boolean.class) return Boolean.valueOf(pValue);
    return pValue;
  }
}
