/*
 * Callback contract for receiving numbered binding values and binding failures.
 */
package templates;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Dataset;

public interface IBindings {
    void setBindingValue(int bindingNumber, Binding binding, Dataset dataset);
    void failBinding(Binding binding);
}
