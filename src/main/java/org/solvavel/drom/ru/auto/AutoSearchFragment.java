/*
 * Builds the car search form. Each button opens a dialog, and the dialog's listener writes the
 * chosen value into the shared criteria object, then calls refreshLabels to redraw the button
 * captions from it. onCreate sets criteria, either from getCriteria or as a new filter, and this
 * must happen before onCreateView binds the editors and keyword text to its fields. The Search
 * button passes criteria to the activity, Clear replaces it with an empty filter, and Save
 * serializes it into a SaveFilterDialog.
 */
package org.solvavel.drom.ru.auto;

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

import org.solvavel.drom.ru.ChoiceDialog;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.CriteriaListener;
import org.solvavel.drom.ru.MaskEditor;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.SaveFilterDialog;
import org.solvavel.drom.ru.SearchFragment;
import org.solvavel.drom.ru.TwoLevelDialog;
import org.solvavel.drom.ru.TwoLevelSelectionCallback;
import org.solvavel.drom.ru.TwoSpinnerDialog;

public class AutoSearchFragment extends SearchFragment implements TextWatcher, View.OnClickListener {
	/**
	 * The field is package-visible so the listener classes can write straight into it. The Clear
	 * button replaces the whole object.
	 */
	AutoSearchFilter criteria;
	private Button frameButton = null;
	private Button otherButton = null;
	private Button brandButton = null;
	private Button regionButton = null;
	private Button priceButton = null;
	private Button yearButton = null;
	private Button volumeButton = null;
	private Button fuelButton = null;
	private Button kppButton = null;
	private Button driveButton = null;
	private Button colorButton = null;
	private Button documentsButton = null;
	private Button conditionButton = null;
	private Button sortButton = null;
	private Button exchangeButton = null;
	private RegionBrandCatalog catalog = null;
	private EditText keywordsField = null;
	/**
	 * Each editor starts from one int field of criteria and reports changes through a listener
	 * that writes the value back.
	 */
	private MaskEditor exchangeEditor, frameEditor, otherEditor;

	/**
	 * Each choice dialog opens with the current criteria index preselected. Its listener stores
	 * the new index and refreshes the labels.
	 */
	private void showConditionDialog() {
		new ChoiceDialog().show(getSherlockActivity(), "Состояние", R.array.condition, criteria.condition, new ConditionListener(this));
	}

	private void showDocumentsDialog() {
		new ChoiceDialog().show(getSherlockActivity(), "ПТС", R.array.pts, criteria.ptsType, new DocumentsListener(this));
	}

	private void showColorDialog() {
		new ChoiceDialog().show(getSherlockActivity(), "Цвет", R.array.color, criteria.colorId, new ColorListener(this));
	}

	private void showDriveDialog() {
		new ChoiceDialog().show(getSherlockActivity(), "Привод", R.array.privod, criteria.drivetype, new DriveListener(this));
	}

	private void showKppDialog() {
		new ChoiceDialog().show(getSherlockActivity(), "КПП", R.array.kpp, criteria.transmission, new KppListener(this));
	}

	private void showFuelDialog() {
		new ChoiceDialog().show(getSherlockActivity(), "Топливо", R.array.fuel, criteria.fuelType, new FuelListener(this));
	}

	private void showSortDialog() {
		// The sort names are passed as an array rather than a resource id, and the current
		// selection from criteria is preselected.
		new ChoiceDialog().show(getSherlockActivity(), "Сортировка", AutoSearchFilter.getSortNames(), criteria.getSelection(), new SortListener(this));
	}

	//FIXME: based on the assumption that two arrays are same (the volumes array)
	private void showVolumeDialog() {
		// Converts the stored volume strings back into positions in the volumes array, so the
		// spinners open on the current values.
		TwoSpinnerDialog volumeDialog = new VolumeDialogListener(this);
		String[] volumes = getSherlockActivity().getResources().getStringArray(R.array.volumes);
		// If a stored value matches no entry, including when it is null, its index stays 0. For
		// example, a volumeMin equal to the third entry gives currentMin 2.
		int currentMin = 0, currentMax = 0, i = 0;
		for (String s : volumes) {
			if (s.equals(criteria.volumeMax))
				currentMax = i;
			if (s.equals(criteria.volumeMin))
				currentMin = i;
			i++;
		}
		volumeDialog.show(getSherlockActivity(), "Объем двигателя", R.array.volumes, R.array.volumes, currentMin, currentMax);
	}

	private void showYearDialog() {
		new YearPickerListener(this).show(getSherlockActivity(), "Год выпуска", criteria.yearMin, criteria.yearMax);
	}

	private void showPriceDialog() {
		new PricePickerListener(this).show(getSherlockActivity(), "Цена", criteria.priceMin, criteria.priceMax);
	}

	private void showBrandDialog() {
		// The dialog receives the current brand and model slugs so it can preselect them, and
		// BrandSelectedListener stores the result.
		TwoLevelDialog brandDialog = new BrandSelectorDialog(this);
		TwoLevelSelectionCallback brandListener = new BrandSelectedListener(this);
		brandDialog.show(getSherlockActivity(), brandListener, criteria.brandName, criteria.modelName);
	}

	private void showRegionDialog() {
		TwoLevelDialog regionDialog = new RegionSelectorDialog(this);
		TwoLevelSelectionCallback regionListener = new RegionSelectedListener(this);
		// Region is passed by numeric id and city by slug, matching what RegionSelectedListener
		// writes back.
		regionDialog.show(getSherlockActivity(), regionListener, criteria.regionId, criteria.cityName);
	}

	/**
	 * Rebuilds every caption from criteria alone, so any listener can call it after changing a
	 * field. It does not touch the exchange, body or other buttons or the keywords field.
	 */
	final void refreshLabels() {
		Resources r = getResources();
		String tmp = "Все";
		// An unknown slug keeps the default caption. A model name is appended after a space only
		// when its brand was found.
		if (criteria.brandName != null) {
			Brand brand = catalog.findBrandBySlug(criteria.brandName);
			if (brand != null) {
				tmp = brand.name;
				if (criteria.modelName != null) {
					Model model = brand.findModelBySlug(criteria.modelName);
					if (model != null) {
						tmp = tmp + " " + model.name;
					}
				}
			}
		}
		brandButton.setText(tmp);

		tmp = "Неважно";
		// A regionId of 0 or less means no region is set. The city is appended after a comma only
		// if it is found within that region.
		if (criteria.regionId > 0) {
			Region region = catalog.findRegionById(criteria.regionId);
			if (region != null) {
				tmp = region.name;
				if (criteria.cityName != null) {
					City city = region.findCityBySlug(criteria.cityName);
					if (city != null) {
						tmp = tmp + ", " + city.name;
					}
				}
			}
		}
		regionButton.setText(tmp);

		tmp = "Неважно";
		// Zero means that bound is unset. For example, priceMin 100000 with priceMax 0 gives the
		// lower-bound-only text, and both at zero keep the default.
		if (criteria.priceMin > 0 && criteria.priceMax > 0) {
			tmp = "От " + criteria.priceMin + " руб. до " + criteria.priceMax + " руб.";
		} else if (criteria.priceMin > 0) {
			tmp = "Не дешевле " + criteria.priceMin + " руб.";
		} else if (criteria.priceMax > 0) {
			tmp = "Не дороже " + criteria.priceMax + " руб.";
		}
		priceButton.setText(tmp);

		tmp = "Неважно";
		if (criteria.yearMin > 0 && criteria.yearMax > 0) {
			tmp = "С " + criteria.yearMin + " года по " + criteria.yearMax + " год";
		} else if (criteria.yearMin > 0) {
			tmp = "Не старше " + criteria.yearMin + " года";
		} else if (criteria.yearMax > 0) {
			tmp = "Не новее " + criteria.yearMax + " года";
		}
		yearButton.setText(tmp);

		tmp = "Неважно";
		// Volume bounds are strings, so a null value and an empty value both count as unset.
		if (criteria.volumeMin != null && criteria.volumeMax != null && !criteria.volumeMin.equals("") && !criteria.volumeMax.equals("")) {
			tmp = "От " + criteria.volumeMin + " л. до " + criteria.volumeMax + " л.";
		} else if (criteria.volumeMin != null && !criteria.volumeMin.equals("")) {
			tmp = "Не менее " + criteria.volumeMin + " л.";
		} else if (criteria.volumeMax != null && !criteria.volumeMax.equals("")) {
			tmp = "Не более " + criteria.volumeMax + " л.";
		}
		volumeButton.setText(tmp);

		String notImportant = "Неважно";
		String any = "Любое";
		String []defaultValues = new String[]{any, notImportant, notImportant, notImportant, notImportant, "Любой", notImportant};
		// These arrays are read in parallel by the index i: button, criteria value and resource
		// array.
		Button []targets = new Button[]{fuelButton, kppButton, driveButton, documentsButton, conditionButton, colorButton};
		int []values = new int[]{criteria.fuelType, criteria.transmission, criteria.drivetype, criteria.ptsType, criteria.condition, criteria.colorId};
		int []sources = new int[]{R.array.fuel, R.array.kpp, R.array.privod, R.array.pts, R.array.condition, R.array.color};
		for (int i = 0; i < sources.length; i++) {
			tmp = defaultValues[i];
			String []options = r.getStringArray(sources[i]);
			// An index outside the resource array, such as a negative one, keeps that button's
			// default caption.
			if (values[i] >= 0 && values[i] < options.length) {
				tmp = options[values[i]];
			}
			targets[i].setText(tmp);
		}

		String[] sortOptions = AutoSearchFilter.getSortNames();
		// Index 0 and any out-of-range index both show the first sort name.
		tmp = sortOptions[0];
		int idx = criteria.getSelection();
		if (idx > 0 && idx < sortOptions.length) {
			tmp = sortOptions[idx];
		}
		sortButton.setText(tmp);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// criteria is updated on every edit, so Search and Save see the field's current text.
		criteria.keywords = s.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	protected Criteria createCriteria() {
		return new AutoSearchFilter();
	}

	@Override
	public String getTitle() {
		return "Поиск Авто";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.volume_button:
			showVolumeDialog();
			break;
		case R.id.fuel_button:
			showFuelDialog();
			break;
		case R.id.kpp_button:
			showKppDialog();
			break;
		case R.id.privod_button:
			showDriveDialog();
			break;
		case R.id.color_button:
			showColorDialog();
			break;
		case R.id.documents_button:
			showDocumentsDialog();
			break;
		case R.id.condition_button:
			showConditionDialog();
			break;
		case R.id.year_button:
			showYearDialog();
			break;
		case R.id.price_button:
			showPriceDialog();
			break;
		case R.id.search_button:
			// Search does something only when the hosting activity implements CriteriaListener.
			// Otherwise the tap has no effect.
			CriteriaListener listener = null;
			if (getActivity() instanceof CriteriaListener) {
				listener = (CriteriaListener) getActivity();
			}
			if (listener != null) {
				listener.onCriteriaChanged(criteria);
			}
			break;
		case R.id.clear_button:
			// Clearing the text fires afterTextChanged on the old criteria before it is replaced.
			// The editors are reset separately because they hold their own values.
			keywordsField.setText(null);
			criteria = new AutoSearchFilter();
			exchangeEditor.setValue(0);
			frameEditor.setValue(0);
			otherEditor.setValue(0);
			refreshLabels();
			break;
		case R.id.sort_button:
			showSortDialog();
			break;
		case R.id.save_button:
			SaveFilterDialog dialog = new SaveFilterDialog();
			Bundle b = new Bundle();
			// The dialog receives the serialized criteria and its provider code as string
			// arguments.
			b.putString("criteria", criteria.serialize());
			b.putString("provider", criteria.getCode());
			dialog.setArguments(b);
			dialog.show(getFragmentManager(), "save_criteria");
			break;
		case R.id.brand_button:
			showBrandDialog();
			break;
		case R.id.region_button:
			showRegionDialog();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the base class's criteria when it is an AutoSearchFilter, and otherwise starts
		// from an empty filter.
		Criteria search = getCriteria();
		if (search instanceof AutoSearchFilter) {
			criteria = (AutoSearchFilter) search;
		} else {
			criteria = (AutoSearchFilter) createCriteria();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Comes from the "auto" provider's catalog and must be set before refreshLabels looks up
		// brands and regions.
		catalog = (RegionBrandCatalog) ProviderRegistry.getInstance().getProvider("auto").getCatalog();
		View view = inflater.inflate(R.layout.auto_search_form, container, false);
		exchangeButton = (Button) view.findViewById(R.id.exchange_button);
		// The editors take their starting values from criteria, so criteria must already be set.
		// Their listeners store changes without calling refreshLabels.
		exchangeEditor = new MaskEditor(getActivity(), exchangeButton, R.array.auto_exchange_options, criteria.exchange, "Не важно", "Обмен", new ExchangeOptionListener(this));
		
		frameButton = (Button) view.findViewById(R.id.frame);
		frameEditor = new MaskEditor(getActivity(), frameButton, R.array.auto_frame_type, criteria.frameTypes, "Не важно", "Кузов", new FrameTypeListener(this));
		
		otherButton = (Button) view.findViewById(R.id.other);
		otherEditor = new MaskEditor(getActivity(), otherButton, R.array.auto_other_params, criteria.otherParams, "Не важно", "Прочее", new OtherParamsListener(this));
		
		brandButton = (Button) view.findViewById(R.id.brand_button);
		brandButton.setOnClickListener(this);
		regionButton = (Button) view.findViewById(R.id.region_button);
		regionButton.setOnClickListener(this);
		priceButton = (Button) view.findViewById(R.id.price_button);
		priceButton.setOnClickListener(this);
		yearButton = (Button) view.findViewById(R.id.year_button);
		yearButton.setOnClickListener(this);
		volumeButton = (Button) view.findViewById(R.id.volume_button);
		volumeButton.setOnClickListener(this);
		fuelButton = (Button) view.findViewById(R.id.fuel_button);
		fuelButton.setOnClickListener(this);
		kppButton = (Button) view.findViewById(R.id.kpp_button);
		kppButton.setOnClickListener(this);
		driveButton = (Button) view.findViewById(R.id.privod_button);
		driveButton.setOnClickListener(this);
		colorButton = (Button) view.findViewById(R.id.color_button);
		colorButton.setOnClickListener(this);
		documentsButton = (Button) view.findViewById(R.id.documents_button);
		documentsButton.setOnClickListener(this);
		conditionButton = (Button) view.findViewById(R.id.condition_button);
		conditionButton.setOnClickListener(this);
		keywordsField = (EditText) view.findViewById(R.id.keywords);
		// The text is set before the watcher is attached, so the initial value does not pass
		// through afterTextChanged.
		keywordsField.setText(criteria.keywords);
		keywordsField.addTextChangedListener(this);
		view.findViewById(R.id.search_button).setOnClickListener(this);
		view.findViewById(R.id.save_button).setOnClickListener(this);
		view.findViewById(R.id.clear_button).setOnClickListener(this);
		sortButton = (Button) view.findViewById(R.id.sort_button);
		sortButton.setOnClickListener(this);

		AutoSearchFilter data = (AutoSearchFilter)getCriteria();
		if (data != null) {
		}
		// now setup labels
		refreshLabels();
		return view;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public String getSubtitle() {
		return "auto";
	}

	@Override
	public List getAdKeywords() {
		// Returns null, while the results fragment builds keywords from the search.
		return null;
	}
}
