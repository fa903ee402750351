select id f_userinfo_id, f_userinfo_code, f_olduserinfo_code, f_user_name from t_userinfo where {condition}
