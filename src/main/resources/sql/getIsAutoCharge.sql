select h.f_userinfo_id, u.f_balance - h.f_oughtfee shouldautocharge
from t_handplan h join t_userinfo u on u.id = h.f_userinfo_id where h.id = '{id}'
