package eu.velvevo.wsp.item;

/**
 * A problem found on an item.
 */
public interface IItemProblem {

  enum EItemProblemType {
    ERROR("error"), WARNING("warning"), INFO("info");

    public final String label;

    EItemProblemType(String pLabel) {
      label = pLabel;
    }
  }

  EItemProblemType getProblemType();

  String getProblemCode();

  String getProblemMessage();

  /** More about the problem, null when nothing more. */
  String getProblemDetails();
}
