/*
 * Search form for moto listings that keeps one MotoCriteria and mirrors it on screen. onCreate
 * adopts the saved criteria when they are moto ones. onCreateView loads the region catalog,
 * inflates the form, wires the buttons and builds the mask editors, then fills every control
 * through updateViews. Picker dialogs and their listeners write the chosen values into criteria
 * and call refreshViews to redraw. Search hands criteria to the host activity, clear swaps in a
 * fresh object, and save passes the criteria serialized to a save dialog.
 */
package org.solvavel.drom.ru.moto;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.solvavel.drom.ru.MaskEditor;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.SearchFragment;
import org.solvavel.drom.ru.CriteriaListener;
import org.solvavel.drom.ru.TwoLevelDialog;
import org.solvavel.drom.ru.ChoiceDialog;
import org.solvavel.drom.ru.SaveFilterDialog;

/**
 * Form that edits a MotoCriteria in place. Buttons open pickers, mask editors cover the bitmask
 * fields, and the text field writes straight into searchText.
 */
public class MotoFilterFragment extends SearchFragment implements View.OnClickListener, TextWatcher {

    /**
     * Buttons whose labels updateViews rewrites from criteria; they are assigned in onCreateView
     * and are null before it runs.
     */
    private Button regionButton, sectionButton, subsectionButton, priceButton, yearButton, brandButton;

    private EditText searchInput;
    /**
     * Each editor was given the field's int value, so replacing criteria on clear does not reset
     * the editors; that reset is done by hand.
     */
    private MaskEditor docsEditor, typeEditor, conditionEditor, classEditor;
    MaskEditor equipEditor;

    /**
     * All pickers write into this one object; it is package-visible because dialogs such as
     * PriceRangeDialog set its fields directly.
     */
    MotoCriteria criteria;

    /**
     * Turns region and city ids into names; it is null until onCreateView sets it.
     */
    private RegionRegistry motoCatalog = null;

    /**
     * This relies on getView(), so it only works after onCreateView has returned a view.
     */
    final void refreshViews() {
        View v = getView();

        updateViews(v);
    }

    private void updateViews(View v) {
        // One label variable is reused for each button and reset to "Неважно" before each group.
        String s = "Неважно";

        // When the region is unset or unknown, the button shows "Неважно". An unknown city keeps
        // just the region name.
        if (criteria.regionId > 0) {
            // For example, a regionId of 77 with no such region in the catalog leaves the label at
            // "Неважно".
            Region region = motoCatalog.findRegionById(criteria.regionId);

            if (region != null) {
                s = region.name;

                // The city is looked up only inside the found region, so a cityId from another
                // region shows just the region name.
                if (criteria.cityId > 0) {
                    City city = region.findCityById(criteria.cityId);
                    if (city != null) {
                        s += ", " + city.name;
                    }
                }
            }
        }

        regionButton.setText(s);

        Resources r = getActivity().getResources();

        // The section index is a position in this string array; for example, section 2 shows the
        // third name.
        String[] names = r.getStringArray(R.array.moto_section_names);

        String sname = "Все";

        // The bounds check keeps an out-of-range saved section from throwing. The button then
        // falls back to "Все".
        if (criteria.section >= 0 && criteria.section < names.length)
            sname = names[criteria.section];

        sectionButton.setText(sname);

        // The subsection button always shows the parts names by index. It is only visible in
        // section 1.
        names = r.getStringArray(R.array.moto_subsection_parts_names);

        String ssname = "Все";
        if (criteria.subsection >= 0 && criteria.subsection < names.length)
            ssname = names[criteria.subsection];

        subsectionButton.setText(ssname);

        // A null model name and an empty one both count as unset.
        if (criteria.modelName != null && !criteria.modelName.equals("")) {
            s = criteria.modelName;
        } else
            s = "Неважно";

        brandButton.setText(s);

        s = "Неважно";

        // Only values above 0 count as set. Example: priceMin 50000 and priceMax 0 give "Не
        // дешевле 50000 руб.", and both at 0 give "Неважно".
        if (criteria.priceMin > 0) {
            if (criteria.priceMax > 0) {
                s = "От " + criteria.priceMin + " руб. до " + criteria.priceMax + " руб.";
            } else {
                s = "Не дешевле " + criteria.priceMin + " руб.";
            }
        } else if (criteria.priceMax > 0) {
            s = "Не дороже " + criteria.priceMax + " руб.";
        }

        priceButton.setText(s);

        s = "Неважно";

        // Years follow the same scheme: yearMin 2005 and yearMax 2010 give "С 2005 года по 2010
        // год".
        if (criteria.yearMin > 0) {
            if (criteria.yearMax > 0) {
                s = "С " + criteria.yearMin + " года по " + criteria.yearMax + " год";
            } else {
                s = "Не старше " + criteria.yearMin + " года";
            }
        } else if (criteria.yearMax > 0) {
            s = "Не новее " + criteria.yearMax + " года";
        }

        yearButton.setText(s);

        // This fragment is a TextWatcher on this field, so setting the text also runs
        // afterTextChanged. That stores the shown text back into searchText as a string.
        searchInput.setText(criteria.searchText);

        // These flags mirror the sections in which MotoCriteria.buildQuery uses each field. Brand,
        // year, class and docs apply to sections 2, 4, 5 and 6, subsection to section 1, and
        // equipment to section 3.
        boolean brand = false, yr = false, eq = false, sub = false, bc = false, doc = false;

        // Section 0 and any unlisted value match no case, so all six optional rows are hidden.
        switch (criteria.section) {
            case 1:
                sub = true;
                break;
            case 2:
            case 4:
            case 5:
            case 6:
                yr = true;
                brand = true;
                bc = true;
                doc = true;
                break;
            case 3:
                eq = true;
                break;
        }

        // Hidden rows use GONE so they take no space in the form.
        v.findViewById(R.id.header_brand).setVisibility(brand ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.brand_button).setVisibility(brand ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.header_subsection).setVisibility(sub ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.subsection_button).setVisibility(sub ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.header_equip_subsection).setVisibility(eq ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.equip_section_button).setVisibility(eq ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.header_class).setVisibility(bc ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.class_button).setVisibility(bc ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.header_docs).setVisibility(doc ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.docs_button).setVisibility(doc ? View.VISIBLE : View.GONE);

        // The condition and type buttons are not switched here, so they stay visible in every
        // section.
        v.findViewById(R.id.header_year).setVisibility(yr ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.year_button).setVisibility(yr ? View.VISIBLE : View.GONE);
    }

    private void pickRegion() {

        // The dialog opens on the current region and city, and the listener passed with them
        // handles the result.
        TwoLevelDialog d = new RegionSelectorDialog(this);
        d.show(getSherlockActivity(), new RegionSelectionListener(this), criteria.regionId, criteria.cityId);
    }

    private void pickBrand() {

        List catalog = null;

        // Each section has its own brand list. Sections without one return without opening a
        // dialog.
        if (criteria.section == 2 || criteria.section == 4) {
            // Sections 2 and 4 share the moto brand list.
            catalog = RegionRegistry.getInstance().motoBrands;
        }

        if (criteria.section == 5) {
            catalog = RegionRegistry.getInstance().atvBrands;
        }

        if (criteria.section == 6) {
            catalog = RegionRegistry.getInstance().snowBrands;
        }

        // For example, section 3 has no list; updateViews hides its brand button in any case.
        if (catalog == null)
            return;

        // The brand list is handed over as is, and BrandSelectorDialog builds its adapter from it.
        TwoLevelDialog d = new BrandSelectorDialog(this, catalog);

        // modelName is passed as both the first-level and the second-level selection.
        d.show(getSherlockActivity(), new BrandSelectionListener(this), criteria.modelName, criteria.modelName);
    }

    private void pickSection() {
        ChoiceDialog c = new ChoiceDialog();

        // The current section is passed as the preselected index.
        c.show(getSherlockActivity(), "Раздел", R.array.moto_section_names, criteria.section, new SectionListener(this));
    }

    private void pickSubsection() {
        ChoiceDialog c = new ChoiceDialog();

        // Subsection choices use the parts names, the same array whose labels updateViews shows.
        c.show(getSherlockActivity(), "Подраздел", R.array.moto_subsection_parts_names, criteria.subsection, new SubsectionListener(this));
    }

    private void pickPrice() {
        // The current bounds prefill the dialog, and PriceRangeDialog.onValuesEntered writes the
        // new ones back and redraws.
        new PriceRangeDialog(this).show(getSherlockActivity(), "Цена", criteria.priceMin, criteria.priceMax);
    }

    private void pickYear() {
        // Works like pickPrice, through YearRangeDialog and the year bounds.
        new YearRangeDialog(this).show(getSherlockActivity(), "Год", criteria.yearMin, criteria.yearMax);
    }

    @Override
    public String getTitle() {
        return "Поиск Мото";
    }

    @Override
    public String getSubtitle() {
        return "moto";
    }

    @Override
    public List getAdKeywords() {
        return null;
    }

    @Override
    protected Criteria createCriteria() {
        // Also used by onCreate as the fallback when the stored criteria are not moto ones.
        return new MotoCriteria();
    }

    @Override
    public void onClick(View v) {
        // Ids without a case fall through and do nothing.
        switch (v.getId()) {
            case R.id.search_button:
                CriteriaListener cl = null;

                // Search is only dispatched when the host activity implements CriteriaListener.
                // Otherwise the click does nothing.
                if (getActivity() instanceof CriteriaListener) {
                    // instanceof is false for a null activity, so a detached fragment dispatches
                    // nothing.
                    cl = (CriteriaListener) getActivity();
                }

                // The listener gets the same object this form keeps editing, not a copy.
                if (cl != null)
                    cl.onCriteriaChanged(criteria);

                break;
            case R.id.clear_button:
                // Clearing replaces the object rather than resetting its fields, and refreshViews
                // then redraws the buttons from it.
                criteria = new MotoCriteria();
                // Setting 0 leaves no bit selected in any editor.
                classEditor.setValue(0);
                equipEditor.setValue(0);
                conditionEditor.setValue(0);
                docsEditor.setValue(0);
                typeEditor.setValue(0);
                // Redrawing also sets the search field from the fresh criteria, and
                // afterTextChanged then writes that text back into them.
                refreshViews();
                break;
            case R.id.save_button:
                SaveFilterDialog d = new SaveFilterDialog();
                Bundle b = new Bundle();

                // The dialog receives the criteria as JSON, plus the provider code, so
                // MotoCriteria.parse can restore them later.
                b.putString("criteria", criteria.serialize());
                // getCode names the provider that the saved criteria belong to.
                b.putString("provider", criteria.getCode());

                d.setArguments(b);

                d.show(getFragmentManager(), "save_criteria");

                break;
            case R.id.region_button:
                pickRegion();
                break;
            case R.id.brand_button:
                pickBrand();
                break;
            case R.id.price_button:
                pickPrice();
                break;
            case R.id.year_button:
                pickYear();
                break;
            case R.id.section_button:
                pickSection();
                break;
            case R.id.subsection_button:
                pickSubsection();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getCriteria comes from the base class and may hold criteria of any provider.
        Criteria c = getCriteria();

        // Existing criteria are kept only if they belong to this provider. Any other kind is
        // replaced by empty moto criteria.
        if (c instanceof MotoCriteria)
            criteria = (MotoCriteria) c;
        else
            criteria = (MotoCriteria) createCriteria();
    }

    /**
     * Only afterTextChanged is used; the other two TextWatcher callbacks are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The whole current text is stored on every edit. An empty field gives "", not null.
        criteria.searchText = s.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // updateViews dereferences motoCatalog when a region is set, so it must be loaded before
        // updateViews runs below.
        motoCatalog = (RegionRegistry) ProviderRegistry.getInstance().getProvider("moto").getCatalog();

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.moto_search_form, container, false);

        // Search, save and clear keep no field; only their clicks matter.
        v.findViewById(R.id.search_button).setOnClickListener(this);
        v.findViewById(R.id.save_button).setOnClickListener(this);
        v.findViewById(R.id.clear_button).setOnClickListener(this);

        regionButton = (Button) v.findViewById(R.id.region_button);
        regionButton.setOnClickListener(this);

        sectionButton = (Button) v.findViewById(R.id.section_button);
        sectionButton.setOnClickListener(this);

        subsectionButton = (Button) v.findViewById(R.id.subsection_button);
        subsectionButton.setOnClickListener(this);

        brandButton = (Button) v.findViewById(R.id.brand_button);
        brandButton.setOnClickListener(this);

        priceButton = (Button) v.findViewById(R.id.price_button);
        priceButton.setOnClickListener(this);

        yearButton = (Button) v.findViewById(R.id.year_button);
        yearButton.setOnClickListener(this);

        searchInput = (EditText) v.findViewById(R.id.search_text);
        // The listener is registered before updateViews fills the field, so the initial text also
        // passes through afterTextChanged.
        searchInput.addTextChangedListener(this);

        // Class
        Button classButton = (Button) v.findViewById(R.id.class_button);
        // Each editor starts from the matching criteria field and reports changes through its
        // listener. The first string is the label for no selection, and the second is the dialog
        // title.
        classEditor = new MaskEditor(getActivity(), classButton, R.array.moto_class, criteria.bodyClass, "Любой",
                "Класс", new BodyClassListener(this));

        // Equip subsections
        Button equipButton = (Button) v.findViewById(R.id.equip_section_button);
        // The equipment editor edits the same subsection field as a bitmask. The section-1 picker
        // sets it as an index.
        equipEditor = new MaskEditor(getActivity(), equipButton, R.array.moto_subsection_equip_names,
                criteria.subsection, "Все", "Подраздел", new SubsectionValueListener(this));

        // Condition
        Button conditionButton = (Button) v.findViewById(R.id.condition_button);
        conditionEditor = new MaskEditor(getActivity(), conditionButton, R.array.moto_condition_names,
                criteria.condition, "Неважно", "Состояние", new ConditionListener(this));

        // Docs
        Button docsButton = (Button) v.findViewById(R.id.docs_button);
        docsEditor = new MaskEditor(getActivity(), docsButton, R.array.moto_docs, criteria.docs, "Неважно",
                "Документы", new DocsListener(this));

        // Type
        Button typeButton = (Button) v.findViewById(R.id.type_button);
        typeEditor = new MaskEditor(getActivity(), typeButton, R.array.moto_bull_type, criteria.bulletinType,
                "Все", "Тип оявления", new BulletinTypeListener(this));

        // getView() still returns null inside onCreateView, so the fresh view is passed in
        // directly instead of calling refreshViews.
        updateViews(v);

        return v;
    }
}
