package util;

import androidx.fragment.app.Fragment;

// Headless fragment kept across configuration changes, holding one value
public class RetainedFragment<T> extends Fragment {
    private T data;

    public RetainedFragment() {
        setRetainInstance(true);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
