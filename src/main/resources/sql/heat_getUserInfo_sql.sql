select id f_userinfo_id, f_userinfo_code, f_user_name, f_user_state, f_covered_area, f_reduction_rate,
	f_floor_height, f_price, f_charge_mode, f_charge_number
from t_userinfo where {condition}
