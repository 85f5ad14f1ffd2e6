/*
 * Builds a tree of ExtElement views from a configuration Element tree. build asks a fresh
 * ConditionManager for the element's current Configuration, switches on its template id to
 * construct the matching view, builds child elements recursively through clone, and hands the
 * configuration's bindings to bindingElement. Each clone shares its parent's dataset pool map,
 * context, screen flag, dataset hash key and deferred binding list, so one tree works on one set
 * of state. Bindings of type 3 are only queued during build; they reach their elements when
 * fillElementsBindings is called on a builder holding that queue after the build.
 */
package templates;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.logix.Logix;
import ru.selnetec.managers.ConditionManager;

/**
 * One builder can be reused: setElement swaps the root, and every build call creates a new
 * ConditionManager over the current pool, so datasets added through addDataset between calls are
 * visible to the next build. Each build call constructs new view objects; nothing built earlier is
 * cached here.
 */
public class ElementBuilder {
    private static final String TAG = "ElementBuilder";
    /**
     * Root of the next build. build reads it without a null check, so a builder made with the
     * no-arg constructor needs setElement before build; clone always sets it.
     */
    private Element element;
    /**
     * Datasets keyed by int id, read by type-1 bindings through getDataset. It starts as an empty
     * map, and the constructors and setPoolDataset replace it only with a non-null map, keeping
     * that map by reference. clone passes the same map to each child builder, so a dataset added
     * through any builder of a tree is seen by all of them.
     */
    private ConcurrentHashMap<Integer,Dataset> poolDataset = new ConcurrentHashMap<>();
    /**
     * Passed to every view constructor and to the toast in build's default case; clone copies it
     * to children.
     */
    private Context context;
    /**
     * Defaults to 0. clone copies it to every child, and in build only template 12 reads it,
     * passing it to NavHeaderLayout.
     */
    private int screenFlag;
    /**
     * Null until setHashDatasetKey is called. build stamps it onto every element it returns, and
     * clone copies the value current at clone time to the child.
     */
    private String mHashDatasetKey = null;
    /**
     * Queue of type-3 bindings waiting for fillElementsBindings. The 4-arg constructor and the
     * setter may store null here; clone and bindingElement then create a list in place. Because
     * clone hands the same list to each child, one build collects the deferred bindings of the
     * whole tree in a single list.
     */
    private List<ValueBindingPoolItem> mElementsValuesBindingsPool = new ArrayList<>();

    /**
     * Leaves element and context null and the shared fields at their defaults; clone uses it and
     * then copies every shared field through the setters.
     */
    public ElementBuilder(){
    }

    /**
     * Keeps the default empty pool and a new deferred list owned by this builder alone.
     */
    public ElementBuilder(Element element, Context context){
        this.element = element;
        this.context = context;
    }

    /**
     * A supplied pool map is kept as the same object, so datasets the caller puts into it later
     * are still found by getDataset.
     */
    public ElementBuilder(Element element, Context context, ConcurrentHashMap<Integer, Dataset> pool_dataset){
        this.element = element;
        this.context = context;
        if (pool_dataset != null){
            this.poolDataset = pool_dataset;
        }
    }


    /**
     * The given list becomes the shared deferred list and may be null; clone or bindingElement then
     * creates one when it is first needed. A null pool keeps the default empty map.
     */
    public ElementBuilder(Element element, Context context, ConcurrentHashMap<Integer, Dataset> pool_dataset, final List<ValueBindingPoolItem> pElementsValuesBindingsPool){

        this.mElementsValuesBindingsPool = pElementsValuesBindingsPool;
        this.element = element;
        this.context = context;
        if (pool_dataset != null){
            this.poolDataset = pool_dataset;
        }
    }

    /**
     * Returns this so a reused builder can be retargeted and built in one chained expression, e.g.
     * builder.setElement(next).build().
     */
    public ElementBuilder setElement(Element element){
        this.element = element;
        return this;
    }

    /**
     * Makes the builder for one child element. It overloads rather than overrides Object.clone,
     * taking the child's Element, and copies this builder's pool, context, screen flag, hash key
     * and deferred list into a new ElementBuilder by reference, so the child's build reads and
     * extends the same state.
     */
    protected ElementBuilder clone(Element element){
        ElementBuilder elementBuilder = new ElementBuilder();
        // Creating the list on this builder's own field means parent and child end up holding one
        // list; if the child created its own later, its type-3 bindings would go into a list the
        // root builder does not hold, and fillElementsBindings on the root would not apply them.
        if (mElementsValuesBindingsPool == null) {
            mElementsValuesBindingsPool = new ArrayList<>();
        }
        elementBuilder.setElement(element);
        // The child receives the same map object, not a copy.
        elementBuilder.setPoolDataset(this.poolDataset);
        elementBuilder.setContext(this.context);
        elementBuilder.setScreenFlag(this.screenFlag);
        // Copies the key as it is now; a key set on this builder later does not reach children
        // already cloned.
        elementBuilder.setHashDatasetKey(mHashDatasetKey);
        elementBuilder.setElementsValuesBindingsPool(mElementsValuesBindingsPool);
        return elementBuilder;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Named id for the Authentication case in build; every other template is matched by a literal
     * id.
     */
    private static final int TEMPLATE_AUTHENTICATION = 119;

    /**
     * Records one deferred type-3 binding: the element that must receive it, its position in the
     * configuration's bindings list, and the Binding itself, so fillElementsBindings can later
     * call setBindingValue(index, binding, null) on that element. As a non-static inner class each
     * instance also holds a reference to the builder that created it.
     */
    public class ValueBindingPoolItem{
        private final int mIndex;
        private final Binding mBinding;
        private final IBindings mIBindings;

        /**
         * pIndex counts every binding before this one in the list, including types bindingElement
         * ignores, so it matches the binding's position in the configuration.
         */
        public ValueBindingPoolItem(IBindings pIBindings, final int pIndex, final Binding pBinding){
            this.mIndex = pIndex;
            this.mBinding = pBinding;
            this.mIBindings = pIBindings;
        }

        public int getIndex() {
            return mIndex;
        }

        public Binding getBinding() {
            return mBinding;
        }

        public IBindings getIBindings() {
            return mIBindings;
        }
    }
    /**
     * Returns null in three cases: the element has no configurations, ConditionManager returns no
     * configuration, or the template id has no case (a toast is shown). Otherwise the chosen case
     * constructs the view, builds children and applies bindings, and then the pool and hash key
     * are set and CREATED and postBuild run. A child's build finishes inside its parent's case, so
     * children get CREATED and postBuild first: for template 4 with two template-21 children, both
     * buttons fire CREATED before the menu does.
     */
    public ExtElement build(){
        ExtElement extElement = null;
        // A new manager is created on every build call, so each recursive child build makes its
        // own over the same shared pool and the Logix cache manager.
        ConditionManager conditionManager = new ConditionManager(poolDataset, Logix.getInstance().getCacheManager(), null);
        // With zero configurations the whole switch is skipped and null is returned without
        // CREATED or postBuild.
        if (element.getConfigurationsCount()>0) {
            // This result only selects the case and feeds the log and the toast; each case fetches
            // conf from the same manager again and builds from that.
            Configuration configuration = conditionManager.getConfiguration(element);
            if (configuration == null) {
                return null;
            }
            Logger.d(TAG, " template " + configuration.getTemplate());
            // Cases differ in three ways worth checking before adding one: whether bindings are
            // applied before or after the children are built, whether children are built only when
            // conf's main dataset id is 0, and which LayoutParams a child gets before addChild. In
            // those LayoutParams -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so (-1, -2) means full
            // width and content height. Unqualified view class names here resolve to classes of
            // this package, as the file imports none of them from android.widget.
            switch (configuration.getTemplate()) {
                // Leaf template: conf's children list is not read, so children configured under it
                // are not built; only bindings are applied.
                case 50:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new HotLineCall(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // Children are built and attached first and bindings applied last. A child whose
                // own build returns null is skipped, so its siblings still appear.
                case 49:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    SquareGridContainer extElement1 = new SquareGridContainer(context, element, conf);
                    extElement = extElement1;
                    for (Element item : conf.getChildrenList()) {
                        // clone gives each child a new builder sharing this one's state, and build
                        // recurses to whatever depth the configuration nests.
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                case 48:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MainBalanceHeader(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                case 71:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new PokhanzumAmount(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                case 70:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new PokhanzumPhone(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                case 111:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Assist(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // Unlike template 49, bindings are applied to the Tutorial before its children are
                // built and added.
                case 77:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    Tutorial extElement1 = new Tutorial(context, element, conf);
                    extElement = extElement1;
                    bindingElement(conf.getBindingsList(), extElement);
                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }
                    break;
                }
                // Bindings first; then each child gets full-width, content-height params before it
                // is added, with no main-dataset check.
                case 162:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    Page extElement1 = new Page(context, element, conf);
                    extElement = extElement1;

                    bindingElement(conf.getBindingsList(), extElement);
                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            // android.widget is spelled out because RelativeLayout alone resolves
                            // to this package's own class, used by template 2.
                            extElement2.buildLayoutParams(new android.widget.RelativeLayout.LayoutParams(-1, -2));
                            extElement1.addChild(extElement2);
                        }
                    }
                    break;
                }
                // Children are built before bindings are applied. In this switch only this case
                // calls new TabView, and template 6 keeps only TabView children.
                case 10:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);

                    TabView extElement1 = new TabView(context, element, conf);
                    extElement = extElement1;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        // No layout params are set here.
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }

                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // ExpandedItem: children first, bindings last, no layout params and no
                // main-dataset check.
                case 9:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);

                    ExpandedItem extElement1 = new ExpandedItem(context, element, conf);
                    extElement = extElement1;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }


                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // Same order as template 9: children, then bindings.
                case 11:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    SwipeLayout extElement1 = new SwipeLayout(context, element, conf);
                    extElement = extElement1;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }

                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // The break sits after the block here and in several later cases; it ends the case
                // just as a break inside the block would.
                case 7:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ProfileEditor(context, element, conf);
                    ProfileEditor extElement1 = (ProfileEditor) extElement;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }

                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Screen: bindings are applied first, then children are built only when conf's
                // main dataset id is 0. With any other id, conf's children are not built by this
                // builder and the Screen is returned without them.
                case 0:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Screen(context, element, conf);
                    Screen extElement1 = (Screen) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement1.addChild(extElement2);
                            }
                        }
                    }
                }
                break;
                // Templates 87, 129, 83 and 166 are leaves: one view and its bindings, with no
                // children built here.
                case 87:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new CapabilitiesAtZero(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                case 129:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new DeviceInfo(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                case 83:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new IternetOptionInfo(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                case 166:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new CalendarSelector(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // RelativeLayout here is this package's class. Bindings are applied before the
                // children, and every child gets full-width, content-height params; there is no
                // main-dataset check, unlike template 0.
                case 2:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new RelativeLayout(context, element, conf);
                    RelativeLayout extElement1 = (RelativeLayout) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement2.buildLayoutParams(new android.widget.RelativeLayout.LayoutParams(-1, -2));
                            extElement1.addChild(extElement2);
                        }
                    }
                }
                break;
                case 1:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MenuExItem(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Menu: children first, bindings last, no layout params.
                case 4:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Menu(context, element, conf);
                    Menu extElement1 = (Menu) extElement;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }

                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Tab receives the pool map before its tabs are built, earlier than the assignment
                // every element gets after the switch. Only children whose build result is a
                // TabView are added; other children are still built, so their CREATED and
                // postBuild run, but they are dropped without a message, as are nulls.
                case 6:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Tab(context, element, conf);
                    Tab extElement1 = (Tab) extElement;
                    extElement1.setPoolDataset(this.poolDataset);

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 instanceof TabView) {
                            TabView tabView = (TabView) extElement2;
                            // 0 + "" is the string "0", so every tab spec is requested from
                            // newTabHost with the same tag.
                            tabView.setTabSpec(extElement1.newTabHost(0 + ""));
                            extElement1.addChild(tabView);
                        }
                    }

                    // Bindings are applied only after all tabs are attached.
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 3:
                {
                    if (element.getConfigurationsCount() > 0) {
                        Configuration conf = conditionManager.getConfiguration(element);
                        // LinearLayout is this package's class; extElement is assigned only once
                        // all children have been added.
                        LinearLayout linearLayout = new LinearLayout(context, element, conf);
                        // Bound first, so addChild sizes weighted children by the bound orientation.
                        bindingElement(conf.getBindingsList(), linearLayout);
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement1 = clone(item).build();
                            if (extElement1 != null) {
                                // Each child gets full-width, content-height params before
                                // addChild receives it.
                                extElement1.buildLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -2));
                                linearLayout.addChild(extElement1);
                            }
                        }
                        extElement = linearLayout;
                    }
                }
                break;
                // Recycledview: bindings first; children only when the main dataset id is 0, each
                // with AbsListView params of full width and content height. Templates 113 and 63
                // construct the same class with different child handling.
                case 5:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Recycledview(context, element, conf);
                    Recycledview extElement1 = (Recycledview) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement2.buildLayoutParams(new AbsListView.LayoutParams(-1, -2));
                                extElement1.addChild(extElement2);
                            }
                        }
                    }

                }
                break;
                // Pager: bindings first, children only when the main dataset id is 0, and no
                // layout params.
                case 8:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Pager(context, element, conf);
                    Pager extElement1 = (Pager) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement1.addChild(extElement2);
                            }
                        }
                    }

                }
                break;
                case 20:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Image(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Same class as template 5 and same main-dataset check, but children are added
                // without AbsListView params.
                case 113:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Recycledview(context, element, conf);
                    Recycledview extElement1 = (Recycledview) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement1.addChild(extElement2);
                            }
                        }
                    }

                }
                break;
                // Templates 21 to 25 are leaves built from this package's classes; Button is not
                // android.widget.Button, which the file does not import.
                case 21:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Button(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 22:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Label(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 23:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new TextField(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 24:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new InputMask(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 25:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new PasswordEye(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Same pattern as template 5: bindings, then children only when the main dataset
                // id is 0, each with AbsListView params.
                case 155:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MapOfficeLayout(context, element, conf);
                    MapOfficeLayout extElement1 = (MapOfficeLayout) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement2.buildLayoutParams(new AbsListView.LayoutParams(-1, -2));
                                extElement1.addChild(extElement2);
                            }
                        }
                    }

                }
                break;
                case 127:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new FormatText(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // Leaf: TabBarMenuItem gets bindings only; template 153 builds the TabBarMenu
                // container.
                case 154:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new TabBarMenuItem(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // TabBarMenu follows the template 5 pattern: bindings, then children with
                // AbsListView params only when the main dataset id is 0.
                case 153:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new TabBarMenu(context, element, conf);
                    TabBarMenu extElement1 = (TabBarMenu) extElement;
                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement2.buildLayoutParams(new AbsListView.LayoutParams(-1, -2));
                                extElement1.addChild(extElement2);
                            }
                        }
                    }

                }
                break;
                case 170:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ProgressControl(context, element, conf);

                    bindingElement(conf.getBindingsList(), extElement);

                }
                break;
                // Same pattern as template 5, except addChild is called on extElement through its
                // ExtElement type, without a cast to DraggableRecyclerView.
                case 138:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new DraggableRecyclerView(context, element, conf);

                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement2.buildLayoutParams(new AbsListView.LayoutParams(-1, -2));
                                extElement.addChild(extElement2);
                            }
                        }
                    }

                }
                break;
                case 41:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MenuHeader(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 44:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MainPaiProgress(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 114:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new SpeedTestActivity(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);

                }
                break;
                // PieProgressList: bindings first, then all children with no main-dataset check
                // and no layout params. Template 42 below does the same for MenuList.
                case 43:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new PieProgressList(context, element, conf);
                    PieProgressList extElement1 = (PieProgressList) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }
                }
                break;
                case 42:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MenuList(context, element, conf);
                    MenuList extElement1 = (MenuList) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }
                }
                break;
                case 45:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new SquareBoxElement(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Template 5 pattern for ListviewLaungage; template 61 builds the
                // ListviewLaungageItem leaf.
                case 60:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ListviewLaungage(context, element, conf);
                    ListviewLaungage extElement1 = (ListviewLaungage) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement2.buildLayoutParams(new AbsListView.LayoutParams(-1, -2));
                                extElement1.addChild(extElement2);
                            }
                        }
                    }

                }
                break;
                case 61:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ListviewLaungageItem(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // Grid: children first, bindings last.
                case 95:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Grid(context, element, conf);
                    Grid extElement1 = (Grid) extElement;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }


                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 64:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new HeaderText(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 65:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new RoamingHeader(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 62:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new LinkArrowRightImageLeft(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                    break;
                }
                // The only case that passes screenFlag to a view, so setScreenFlag must be called
                // before build for it to take effect; the header's children are then built and
                // bindings applied last.
                case 12:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new NavHeaderLayout(context, element, conf, screenFlag);
                    NavHeaderLayout extElement1 = (NavHeaderLayout) extElement;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Constructs a Recycledview and applies bindings but builds none of conf's
                // children, whatever the main dataset id.
                case 63:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Recycledview(context, element, conf);

                    bindingElement(conf.getBindingsList(), extElement);

                }
                break;
                case 67:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Period(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;

                // ScrollLayout children get full-width, content-height LinearLayout params;
                // bindings are applied after all children are added.
                case 13:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ScrollLayout(context, element, conf);
                    ScrollLayout extElement1 = (ScrollLayout) extElement;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement2.buildLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -2));
                            extElement1.addChild(extElement2);
                        }
                    }
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 66:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ProfileEditIcon(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 14:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MapV2(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);

                }
                break;
                // MapOffice is a leaf; template 155 builds MapOfficeLayout with children.
                case 151:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MapOffice(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);

                }
                break;
                case 78:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new TutorialItem(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Template 8 pattern: bindings, then children without layout params only when the
                // main dataset id is 0.
                case 159:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new DiscreteSliderBar(context, element, conf);
                    DiscreteSliderBar extElement1 = (DiscreteSliderBar) extElement;

                    bindingElement(conf.getBindingsList(), extElement);

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement1.addChild(extElement2);
                            }
                        }
                    }

                }
                break;
                // ReportRow is also built by template 107, with identical handling.
                case 69:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ReportRow(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 80:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new IternetOptionSwitcher(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 81:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new BonusOptionItem(context, element, conf);
                    // The main dataset is set first: bindings 2 and 7 read it.
                    extElement.setPoolDataset(poolDataset);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 139:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new PieInternetOptionArrowRight(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 79:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new PieInternetOption(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 85:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new RoamingArmeniaCall(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 72:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new LineWithSwitch(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 142:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new AuthPinTouch(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 52:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new TariffDescriptionLayout(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 99:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Radio(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // ImageWithText is also built by template 104, with identical handling.
                case 51:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ImageWithText(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 94:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Webview(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 57:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MapPoint(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 55:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new TariffOptionDetail(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 73:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MenuHeaderAuth(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 53:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new LinkArrowRight(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // RadioGroup: all children are built and added before bindings are applied.
                case 98:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new RadioGroup(context, element, conf);
                    RadioGroup extElement1 = (RadioGroup) extElement;
                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 76:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new PasswordEyeWithBorder(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 108:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new OptionAndParametr(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 106:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new OptionSingle(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Layers and Layer (template 97) both build children first and apply bindings
                // last.
                case 96:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Layers(context, element, conf);
                    Layers extElement1 = (Layers) extElement;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }

                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 93:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new TextWithDescription(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 74:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ProfileGridButtonCell(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 107:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ReportRow(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 97:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Layer(context, element, conf);
                    Layer extElement1 = (Layer) extElement;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 146:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new MgtsAuthorization(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // CardView: children first, bindings last.
                case 109:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new CardView(context, element, conf);
                    CardView extElement1 = (CardView) extElement;

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }

                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 75:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new HorizontalLine(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 103:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new OptionCell(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 104:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ImageWithText(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 84:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new IternetOptionDetail(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 112:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new NavBarImage(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 150:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new YandexMapWebView(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 156:
                {
                                    // ProgressBar is this package's class, not
                                    // android.widget.ProgressBar.
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ProgressBar(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                case 135:
                {
                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new DatasetTemplate(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);

                    break;
                }
                // Dialogs: children only when the main dataset id is 0, each with LinearLayout
                // params that wrap content in both directions (-2, -2), then bindings last.
                case 147:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Dialogs(context, element, conf);
                    Dialogs extElement1 = (Dialogs) extElement;

                    if (conf.getMainDatasetId() == 0) {
                        for (Element item : conf.getChildrenList()) {
                            ExtElement extElement2 = clone(item).build();
                            if (extElement2 != null) {
                                extElement2.buildLayoutParams(new android.widget.LinearLayout.LayoutParams(-2, -2));
                                extElement1.addChild(extElement2);
                            }
                        }
                    }

                    bindingElement(conf.getBindingsList(), extElement);

                }
                break;
                // ConcatenatedText: bindings first, then every child is added, with no
                // main-dataset check.
                case 121:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new ConcatenatedText(context, element, conf);
                    ConcatenatedText extElement1 = (ConcatenatedText) extElement;
                    bindingElement(conf.getBindingsList(), extElement);

                    for (Element item : conf.getChildrenList()) {
                        ExtElement extElement2 = clone(item).build();
                        if (extElement2 != null) {
                            extElement1.addChild(extElement2);
                        }
                    }

                }
                break;
                // Matched through the named constant; handled like any leaf: construct, then bind.
                case TEMPLATE_AUTHENTICATION:
                {
                                    Configuration conf = conditionManager.getConfiguration(element);
                    extElement = new Authentication(context, element, conf);
                    bindingElement(conf.getBindingsList(), extElement);
                }
                break;
                // Unknown template id: a long toast shows the id, extElement stays null, the
                // post-switch steps are skipped and build returns null, so a parent's null check
                // leaves this child out.
                default:
                {
                    Toast.makeText(context, "Tempate " + configuration.getTemplate() + " not exist!", Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Every built element gets the pool here, after its bindings and children; this
            // builder hands it over earlier only for templates 6 and 81.
            if (conditionManager != null && poolDataset != null) {
                if (extElement != null) {
                    extElement.setPoolDataset(poolDataset);
                }
            }
            if (extElement != null) {
                // The hash key is set before CREATED fires and before postBuild, so it is already
                // in place for both; it is null unless setHashDatasetKey was called.
                extElement.setDatasetHashKey(mHashDatasetKey);
                extElement.event(EventType.CREATED);
                extElement.postBuild();
            }
        }

        // Null for the cases listed on build; a non-null result has had CREATED and postBuild run
        // once by this call.
        return extElement;
    }

    public Element getElement() {
        return element;
    }


    /**
     * A null argument is ignored, keeping the current map; a non-null one is stored by reference,
     * not copied.
     */
    public void setPoolDataset(ConcurrentHashMap<Integer, Dataset> poolDataset) {
        if (poolDataset != null) {
            this.poolDataset = poolDataset;
        }
    }


    /**
     * Only type-1 bindings look up a dataset: the binding's value is parsed as an int key into the
     * pool, so value "42" returns the dataset stored under 42, or null if none. Every other type,
     * and a value that does not parse ("abc" throws NumberFormatException, which is logged),
     * yields null.
     */
    public Dataset getDataset(Binding binding) {

        Dataset dataset = null;
        if (poolDataset != null) {
            if (binding.getType() == 1) {
            // Catches every exception from the parse and the lookup, so a bad value degrades to a
            // null dataset instead of aborting build.
            try {
                    dataset = poolDataset.get(Integer.parseInt(binding.getValue()));
            }catch (Exception e){
                    Logger.d(TAG, e.getLocalizedMessage());
            }

            }

        }
        return dataset;
    }


    public ConcurrentHashMap<Integer, Dataset> getPoolDataset() {
        return poolDataset;
    }


    /**
     * Applies a configuration's bindings to one element in list order. The index passed along is
     * the binding's position in the list: for types [1, 3, 5, 2] the calls use index 0, index 1
     * (queued), nothing for 5, and index 3. Types 0, 1 and 2 are applied immediately; type 3 is
     * queued for fillElementsBindings; other types are ignored.
     */
    private void bindingElement(List<Binding> list, IBindings iBindings){
        int index = 0;
        for (Binding binding:list){
            switch (binding.getType()){
                    case 0:
                    // Type 0 shares the call with type 1, but getDataset returns a dataset only
                    // for type 1, so type 0 is applied with a null dataset.
                    case 1: {
                        iBindings.setBindingValue(index, binding, getDataset(binding));
                    }
                    break;
                    // Applied at once, with no dataset lookup.
                    case 2: {
                        iBindings.setBindingValue(index, binding, null);
                    }
                    break;
                    // Type 3 is not applied now; it waits for fillElementsBindings, after the
                    // whole tree has been built.
                    case 3: {
                        if(mElementsValuesBindingsPool == null){
                            mElementsValuesBindingsPool = new ArrayList<>();
                        }
                        ValueBindingPoolItem valueBindingPoolItem = new ValueBindingPoolItem(iBindings, index, binding);
                        if(!mElementsValuesBindingsPool.contains(valueBindingPoolItem)) {
                            mElementsValuesBindingsPool.add(valueBindingPoolItem);
                        }
                    }
                    break;
            }
            // Incremented for every binding, matched or not, so indexes stay aligned with
            // positions in conf's list.
            index++;
        }
    }

    /**
     * Must be set before build to reach template 12; clones copy the value current when they are
     * made.
     */
    public void setScreenFlag(int screenFlag) {
        this.screenFlag = screenFlag;
    }

    /**
     * Adds or replaces the dataset under id; a null dataset is ignored. The long id is cast to
     * int, so ids beyond int range wrap: 4294967297 is stored under 1. The map is shared with
     * every builder cloned from this one.
     */
    public void addDataset(long id, Dataset dataset){
        if (dataset != null){
            if (poolDataset != null) {
                poolDataset.put((int) id, dataset);
            }
        }

    }

    public String getHashDatasetKey() {
        return mHashDatasetKey;
    }

    /**
     * Set before build: the key is stamped on each built element and copied into each child
     * builder.
     */
    public void setHashDatasetKey(String hashDatasetKey) {
        this.mHashDatasetKey = hashDatasetKey;
    }

    /**
     * Returns the live queue, not a copy. fillElementsBindings does not remove entries and each
     * build appends more, so the queue grows across builds that use the same list.
     */
    public List<ValueBindingPoolItem> getElementsValuesBindingsPool() {
        return mElementsValuesBindingsPool;
    }

    /**
     * A null list is allowed; the next clone or type-3 binding then creates a fresh one. Passing
     * another builder's list makes both share deferred bindings.
     */
    public void setElementsValuesBindingsPool(List<ValueBindingPoolItem> pElementsValuesBindingsPool) {
        this.mElementsValuesBindingsPool = pElementsValuesBindingsPool;
    }

    /**
     * Applies every queued type-3 binding with a null dataset, in queue order. The queue follows
     * the order in which build ran bindingElement: for a template 4 Menu where both the menu and
     * its child have a type-3 binding, the child's entry comes first because Menu builds children
     * before its bindings; for template 0 the Screen's entry comes first. Calling it again
     * reapplies the same entries.
     */
    public void fillElementsBindings(){
        if(mElementsValuesBindingsPool != null && mElementsValuesBindingsPool.size() != 0){
            for(final ValueBindingPoolItem valueBindingPoolItem : mElementsValuesBindingsPool){
                // Null entries are skipped; the list is reachable through
                // getElementsValuesBindingsPool, so outside code can add them.
                if(valueBindingPoolItem == null){
                    continue;
                }
                final IBindings iBindings = valueBindingPoolItem.getIBindings();
                final int valueBindingPoolItemIndex = valueBindingPoolItem.getIndex();
                final Binding valueBindingPoolItemBinding = valueBindingPoolItem.getBinding();
                // An entry with no target is skipped and the rest of the queue is still applied.
                if(iBindings != null){
                    iBindings.setBindingValue(valueBindingPoolItemIndex, valueBindingPoolItemBinding, null);
                }
            }
        }
    }
}
