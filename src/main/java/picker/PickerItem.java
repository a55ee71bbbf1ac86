package picker;

// One choice of DMXCollectionPicker
public class PickerItem {
    public final String title;

    public PickerItem(String payload, String title) {
        this.title = title;
    }
}
